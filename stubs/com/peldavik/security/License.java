package com.peldavik.security;

import android.content.Context;

import com.peldavik.os.Build;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's licence store. The platform signs licences with a private key
 * that is not here: this one writes the plain line "uniqueId packageName time price" and signs nothing.
 */
public class License {

    public static void genLicense(Context context, String file, String packageName,
            String time, String price) throws Exception {
        Path path = Paths.get(file);
        Files.createDirectories(path.getParent());
        String line = Build.getUniqueID(context) + " " + packageName + " " + time + " " + price;
        Files.write(path, line.getBytes(StandardCharsets.UTF_8));
    }

    public static String readLincense(String file, String publicKey) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
