/*
 * Part of the server stand-in (see StubServer): the cloud service's directory of organisations,
 * their services and their users, read from data.json beside this file.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Organisations (each with services) and users, as loaded from data.json.
 */
final class Directory {

    /**
     * An organisation the client can be paired with.
     */
    static final class Organisation {
        String alias;
        String name;
        String logo;
        String icon;
        @SerializedName("disable_unpair")
        boolean disableUnpair;
        /** Calls that come through a proxy are refused (-27). */
        @SerializedName("disallow_proxy")
        boolean disallowProxy;
        List<Service> services;
    }

    /**
     * A service of an organisation, listed in the user info with its PIN length.
     */
    static final class Service {
        String name;
        String logo;
        @SerializedName("pin_code_length")
        int pinCodeLength;
    }

    /**
     * A user and the aliases of the organisations the user belongs to.
     */
    static final class User {
        String id;
        @SerializedName("first_name")
        String firstName;
        String email;
        List<String> organisations;
    }

    List<Organisation> organisations;
    List<User> users;

    /**
     * Reads the directory from data.json on the class path, next to this class.
     */
    static Directory load() throws IOException {
        try (InputStream in = Directory.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IOException("stubserver/data.json not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, Directory.class);
            }
        }
    }

    Organisation organisation(String alias) {
        return organisations.stream().filter(o -> o.alias.equals(alias)).findFirst().orElse(null);
    }

    User user(String id) {
        return users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }
}
