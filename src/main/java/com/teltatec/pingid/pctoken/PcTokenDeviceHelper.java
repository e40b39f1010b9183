/*
 * Reports desktop device details to the shared device-helper base. The OS string comes from system
 * properties at construction. Vendor, model and the hashed serial number and hardware UUID are
 * filled later by a background thread that the constructor starts. The network check looks for a
 * usable IPv4 address. Messages pass through a private Guava EventBus, so listeners must be
 * registered before sendMessage to receive a post. Hardware getters return null until that thread
 * has stored a value, and also on operating systems other than Mac or Windows, or if collection
 * throws.
 */
package com.teltatec.pingid.pctoken;

import com.alveria.communication.beans.LocationHeader;
import com.google.common.eventbus.EventBus;
import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.DeviceHelper;
import com.teltatec.pingid.EnvironmentProxyHelper;
import com.teltatec.pingid.Message;
import com.teltatec.pingid.PlatformTools;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.pctoken.secure.Hardware4Mac;
import com.teltatec.pingid.pctoken.secure.Hardware4Win;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.alveria.util.constants.AlveriaParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcTokenDeviceHelper extends DeviceHelper {

    private static final Logger logger = LoggerFactory.getLogger(PcTokenDeviceHelper.class);

    /**
     * Returned unchanged by getDeviceType for every instance.
     */
    private static final String DEVICE_TYPE = "PC_Client";
    /**
     * A plain Guava EventBus delivers synchronously, so subscribers run on the thread that calls
     * sendMessage.
     */
    private EventBus bus;

    /**
     * Holds "name (version)", for example "Windows 10 (10.0)". isMac and isWindows test its
     * prefix, so the OS name must stay first in this format.
     */
    private String osVersion = null;
    // Written by the hardware-info thread, read from others.
    private volatile String serialNumber = null;
    /**
     * Only the Mac branch sets a UUID, so on Windows this stays null.
     */
    private volatile String hardwareUUID = null;
    private volatile String manufacturer = null;
    private volatile String model = null;

    private final Configuration configuration;

    public PcTokenDeviceHelper(PreferenceManager preferenceManager, EnvironmentProxyHelper environmentProxyHelper, PlatformTools platformTools, Configuration configuration) {
        super(preferenceManager, environmentProxyHelper, platformTools);
        this.configuration = configuration;
        bus = new EventBus();
        
        String osName = System.getProperty("os.name");
        // This local shadows the field, which is why the combined string is stored through
        // this.osVersion.
        String osVersion = System.getProperty("os.version");
        this.osVersion = String.format("%s (%s)", osName, osVersion);
        
        
       // This guards only creating and starting the thread; errors inside the thread are caught
       // within run. Either way the constructor completes, and the hardware fields may stay null.
       try {

        // Hardware info is collected in the background; serial number and UUID are kept only as Base64 SHA-256 hashes
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    logger.info("Receiving Device Info");
                    String sn = null;
                    String hwUUID = null;
                    // The field was assigned before start(), and Thread.start makes that write
                    // visible to the new thread.
                    if (isMac(PcTokenDeviceHelper.this.osVersion)) {
                        Hardware4Mac.init();
                        sn = Hardware4Mac.getSerialNumber();
                        hwUUID = Hardware4Mac.getHardwareUUID();
                        PcTokenDeviceHelper.this.manufacturer = Hardware4Mac.getManufacturer();
                        PcTokenDeviceHelper.this.model = Hardware4Mac.getModel();
                    } else if (isWindows(PcTokenDeviceHelper.this.osVersion)) {
                        Hardware4Win.init();
                        sn = Hardware4Win.getSerialNumber();
                        PcTokenDeviceHelper.this.manufacturer = Hardware4Win.getManufacturer();
                        PcTokenDeviceHelper.this.model = Hardware4Win.getModel();
                    }
                    // getBytes uses the platform default charset, then the bytes are hashed with
                    // SHA-256. The 32-byte digest encodes to 44 Base64 characters, and only that
                    // text is kept.
                    if (sn != null) {
                        byte[] bytes = sn.getBytes();
                        byte[] sha256 = platformTools.generateSha256(bytes);
                        byte[] encode = platformTools.encodeBase64(sha256);
                        String base64 = new String(encode);
                        PcTokenDeviceHelper.this.serialNumber = base64;
                    }

                    if (hwUUID != null) {
                        byte[] bytes = hwUUID.getBytes();
                        byte[] sha256 = platformTools.generateSha256(bytes);
                        byte[] encode = platformTools.encodeBase64(sha256);
                        String base64 = new String(encode);
                        PcTokenDeviceHelper.this.hardwareUUID = base64;
                    }
                logger.info("Device Info Received");

                }catch (Throwable t) {
                    logger.error("Serial Number NOT received",t);
                }
            }
        }).start();
        } catch (Throwable t) {
           logger.error("Device Info Thread. Runnig FAILED",t);
        }
        
    }
    
    
    @Override
    public boolean isNetworkAvailable() {
    	 try {
             Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
             while (interfaces.hasMoreElements()) {
                 NetworkInterface networkInterface = interfaces.nextElement();
                 if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {
                    
                     Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                     while (inetAddresses.hasMoreElements()) {
                         InetAddress inetAddress = inetAddresses.nextElement();
                         String message = String.format("Network State: inetAddr=%s," +
                                 " isAnyLocalAddress=%b," +
                                 "  isLoopbackAddress=%b," +
                                 " isSiteLocalAddress=%b, inetAddress is v4 ?= %b",
                                 inetAddress.toString(),
                                 inetAddress.isAnyLocalAddress(),
                                 inetAddress.isLoopbackAddress(),
                                 inetAddress.isSiteLocalAddress(),
                                 inetAddress instanceof Inet4Address);
                         logger.info(message);
                        
                         if (!inetAddress.isAnyLocalAddress() &&
                                 !inetAddress.isLoopbackAddress() &&
                                 inetAddress instanceof Inet4Address) {
                             return true;
                         }

                       
                     }

                 }
             }
         } catch (SocketException ex) {
             logger.error("Can't check network availability", ex);
         }
         return false;
    }

    /**
     * No-op: metrics are discarded on the desktop.
     */
    @Override
    public void logMetric(String key, String value) {
    }
    
	@Override
	public String getVersionName() {
		// Version and build number are read from the configuration on each call, not cached.
		return configuration.getStringValue("VERSION_NUMBER");
	}

	@Override
	public String getBuildNumber() {
		return configuration.getStringValue("BUILD_NUMBER");
	}

	@Override
	public String getOsVersion() {
		
		return osVersion;
	}

	@Override
	public String getDeviceType() {
		return DEVICE_TYPE;
	}

	@Override
	public String getVendor() {
			
		return manufacturer;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public String getSerialNumber() {
		
		return serialNumber;
	}

	@Override
	public String getHardwareUUID() {
		
		return hardwareUUID;
	}

	/**
	 * Desktop clients always report not rooted, not locked, network type NETWORK_OTHER, network
	 * info "none" and no location header (null).
	 */
	@Override
	public boolean isRooted() {
		
		
		return false;
	}

	@Override
	public boolean isDeviceLocked() {
		return false;
	}

	@Override
	public AlveriaParams.NetworkType getNetworkType() {
		return AlveriaParams.NetworkType.NETWORK_OTHER;
	}

	@Override
	public String getNetworkInfo() {
		return "none";
	}

	@Override
	public LocationHeader createLocationHeader() {
		return null;
	}

	@Override
	public void sendMessage(Message message) {
		// With no subscriber for the message type, Guava posts a DeadEvent instead.
		bus.post(message);
	}

	@Override
	public void register(Object listener) {
		bus.register(listener);
	}

	@Override
	public void unregister(Object listener) {
		bus.unregister(listener);
	}


	/**
	 * Null-safe, case-insensitive prefix test on a string such as osVersion.
	 */
	public static boolean isMac(String os) {
		
		return os != null && os.toLowerCase().startsWith("mac");
	}
	
	public static boolean isWindows(String os) {
		return os != null && os.toLowerCase().startsWith("windows");
	}
	
	
	/**
	 * Detects 32-bit by the absence of the ProgramFiles(X86) variable, which 64-bit Windows
	 * defines. On non-Windows systems the variable is absent, so this returns true.
	 */
	public static boolean isWin32Bit() {
		
       return System.getenv("ProgramFiles(X86)") == null;
	}
	
	
	public static boolean isWin64Bit() {
		
		return !isWin32Bit();
	}
	
}
