package com.teltatec.pingid;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads list images (company icons, service logos) on its own daemon threads, so list cells never
 * wait for the network, and puts them into their views on the FX thread.
 */
public class ResourceManager {

    private static final Logger logger = LoggerFactory.getLogger(ResourceManager.class);

    private final ExecutorService loader = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ResourceManager");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Returns at once. The image at imageUrl, or the classpath image defaultImagePath when the url
     * is null or cannot be loaded, is set on imageView later on the FX thread.
     */
    public void setImage(final String imageUrl, final String defaultImagePath, final ImageView imageView) {
        loader.execute(() -> {
            Image image = load(imageUrl, defaultImagePath);
            if (image != null && !loader.isShutdown()) {
                Platform.runLater(() -> imageView.setImage(image));
            }
        });
    }

    private Image load(String imageUrl, String defaultImagePath) {
        if (imageUrl != null) {
            try {
                Image image = new Image(imageUrl, false);
                if (!image.isError()) {
                    return image;
                }
                logger.warn("Can't load image {}, using {}", imageUrl, defaultImagePath, image.getException());
            } catch (RuntimeException e) {
                logger.warn("Can't load image {}, using {}", imageUrl, defaultImagePath, e);
            }
        }
        URL resource = ResourceManager.class.getClassLoader().getResource(defaultImagePath);
        if (resource == null) {
            logger.error("Default image {} not found", defaultImagePath);
            return null;
        }
        return new Image(resource.toExternalForm(), false);
    }

    /**
     * Stops the loader threads; a load still running sets nothing afterwards.
     */
    public void shutdown() {
        loader.shutdownNow();
    }
}
