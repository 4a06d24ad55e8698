/*
 * Installer-side license check that reports its result through the exit status: 0 when the key
 * file decrypts and passes its date check, -1 otherwise. Trial and Subscription licenses fail when
 * their expiry date is before now. Permanent licenses fail when maintenance ended before
 * JdbcDriver.RELEASE_DATE. Any other Throwable that reaches the outer catch is printed and also
 * exits with -1.
 */
package com.norrirex.util;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcDriver.License;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;

/**
 * A simple utility which verifies a license file.
 */
public class LicVerForInstaller
{
    public static void main(String[] args)
    {
        // Dates are printed in the default locale's medium style.
        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String licText;
        License license;

        try
        {
            if (args.length == 0)
            {
                printUsage();
                System.exit(-1);
            }

            // Verify the license
            license = null;
            // license is set to null above because the compiler cannot tell that System.exit never
            // returns. Without that, the reads after the catch would not compile.
            try
            {
                // Bytes are decoded with the platform default charset. Any failure to read or
                // decrypt is reported as an invalid license.
                licText = new String(Files.readAllBytes(Paths.get(args[0])));
                license = License.decrypt(licText);
            }
            catch (final Exception ex)
            {
                System.err.println("This is not a valid license.");
                ex.printStackTrace();
                System.exit(-1);
            }

            // Check the expiration of the license
            if (license.getType().equals(License.Type.Trial) ||
                    license.getType().equals(License.Type.Subscription))
            {
                if (license.getExpiryDate().before(new Date()))
                {
                    System.err.println(String.format("This is a %s license and is expired on %s.",
                            license.getType().name().toLowerCase(), df.format(license.getExpiryDate())));
                    System.exit(-1);
                }
                else System.out.println(String.format("This is a %s license and will expire on %s.",
                        license.getType().name().toLowerCase(), df.format(license.getExpiryDate())));
            } else if (license.getType().equals(License.Type.Permanent)) {
                // Maintenance is compared with the driver's release date rather than today, so the
                // result depends on the build that runs the check.
                if (license.getMaintenanceDate().before(JdbcDriver.RELEASE_DATE)) {
                    System.err.println(String.format("This is a permanent license and maintenance is expired on %s.",
                            df.format(license.getMaintenanceDate())));
                    System.exit(-1);
                } else {
                    System.out.println(String.format("This is a permanent license, with maintenance expiring on %s.",
                            df.format(license.getMaintenanceDate())));
                }
            }

            System.out.println();
            System.out.println(String.format("License type: %s.", license.getType().name()));
            // Sources and consumers are printed for every product, Migration Assistant keys
            // included.
            System.out.println(String.format("Supported data sources: %s.", license.getServers()));
            System.out.println(String.format("Supported consumers: %s.", license.getClients()));
            System.out.println(String.format("Number of installations: %d.", license.getCount()));
            System.out.println(String.format("Company: %s", license.getName()));
            System.out.println(String.format("Contact email: %s", license.getEmail()));
            // Success ends with status 0; every failure path above exits with -1.
            System.exit(0);
        }
        catch (final Throwable th)
        {
            System.err.println("Unexpected error.");
            th.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Unlike the LicVer version, this one does not exit; main calls System.exit right after it.
     */
    private static void printUsage()
    {
        System.err.println("LicVer verify NorrirexODBC key license.");
        System.err.println("Usage:  java -cp <class path> LicVer <licenseFile>");
    }
}
