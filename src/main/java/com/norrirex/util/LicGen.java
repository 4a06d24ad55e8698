/*
 * Interactive console tool that asks for the fields of a product license, shows them for review,
 * and writes the encrypted result to a key file. Every answer is kept in a local variable that
 * survives each pass of one do-while loop. On the next pass the previous value is shown in
 * brackets as the default, and an empty answer keeps it. The loop repeats until validation finds
 * no errors and the user confirms with y. Only then is a License filled in, its expiry turned into
 * a day count by getElapseDaysOfFuture, and the text from encrypt saved.
 */
package com.norrirex.util;

import com.norrirex.jdbc.JdbcDriver.License;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LicGen {
    public static void main(String[] args) throws Throwable {
        boolean confirm = false;

        License.Product product;
        License.Type type;
        List<License.Server> sources;
        List<License.Client> consumers;
        byte keyVer;
        byte majorVer;
        byte minorVer;
        Date activationDate;
        short trialDays;
        short subscriptionYears;
        short maintainYears;
        short installNum;
        String company;
        String email;

        StringBuilder err = null;
        StringBuilder warn = null;

        String input = "";

        // Dates are typed and shown as month/day/four-digit year. An answer that does not parse
        // throws ParseException, which ends the program because main propagates every Throwable.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

        // Defaults for the first pass are Analytics Connector, key version 1, a 30-day trial,
        // one-year subscription and maintenance, version 5.3, one installation and the current
        // time as activation date.
        keyVer = 0x01;
        type = License.Type.Trial;
        sources = new ArrayList<>();
        consumers = new ArrayList<>();
        majorVer = 5;
        minorVer = 3;
        activationDate = new Date();

        trialDays = 30;
        subscriptionYears = 1;
        maintainYears = 1;

        installNum = 1;

        company = "";
        email = "";

        product = License.Product.AnalyticsConnector;

        do {

            System.out.println("\nSelect product:");
            // Only the first letter counts, in either case. Any other letter leaves both the
            // product and its key version unchanged, and setVersion later stores that key version.
            input = ConsoleUtil.readLine(String.format("  Analytics Connector (A) or Migration Assistant (M): [%s] ", product.name().charAt(0))).trim();
            if (input.length() != 0) {
                if (input.toUpperCase().charAt(0) == 'A') {
                    product = License.Product.AnalyticsConnector;
                    keyVer = 0x01;
                }
                else if (input.toUpperCase().charAt(0) == 'M') {
                    product = License.Product.MigrationAssistant;
                    keyVer = 0x02;
                }
            }

            // Choosing Migration Assistant makes Subscription the default type on every pass. The
            // user can still type another type, and switching back to Analytics Connector does not
            // reset it.
            if (product.equals(License.Product.MigrationAssistant)) {
                type = License.Type.Subscription;
            }

            System.out.println("\nSelect license type:");
            input = ConsoleUtil.readLine(String.format("  Trial, Subscription or Permanent: [%s] ", type.name().charAt(0))).trim();
            if (input.length() != 0) {
                // Matching here is case-sensitive: only a leading uppercase P or S picks Permanent
                // or Subscription, and any other non-empty answer picks Trial.
                type = input.charAt(0) == 'P' ? License.Type.Permanent : (input.charAt(0) == 'S' ? License.Type.Subscription : License.Type.Trial);
            }

            if (product == License.Product.AnalyticsConnector) {

                System.out.println("Select supported data sources:");
                // Only Cognos and MicroStrategy are offered as sources. The default shown is y
                // when the source is already in the list from an earlier pass, and any non-empty
                // answer other than y removes it.
                for (License.Server source : new License.Server[]{License.Server.Cognos, License.Server.MicroStrategy}) {
                    input = ConsoleUtil.readLine(String.format("  %s? [%s] ", source.toString(), sources.contains(source) ? "y" : "n")).trim();
                    if (input.length() != 0) {
                        if (input.equalsIgnoreCase("y")) {
                            sources.add(source);
                        } else {
                            sources.remove(source);
                        }
                    }
                }

                System.out.println("\nSelect supported consumers:");
                for (License.Client consumer : License.Client.values()) {
                    input = ConsoleUtil.readLine(String.format("  %s? [%s] ", consumer.toString(), consumers.contains(consumer) ? "y" : "n")).trim();
                    if (input.length() != 0) {
                        if (input.equalsIgnoreCase("y")) {
                            consumers.add(consumer);
                        } else {
                            consumers.remove(consumer);
                        }
                    }
                }

                System.out.println("\nSelect product version:");
                input = ConsoleUtil.readLine(String.format("  major version: [%d] ", majorVer)).trim();
                // A blank answer keeps the current value. Text that is not a whole number from
                // -128 to 127 throws NumberFormatException and ends the program.
                majorVer = input.length() == 0 ? majorVer : Byte.parseByte(input);
                input = ConsoleUtil.readLine(String.format("  minor version: [%d] ", minorVer)).trim();
                minorVer = input.length() == 0 ? minorVer : Byte.parseByte(input);
            }

            if (type.equals(License.Type.Trial)) {
                // For trials the default answer n resets the activation date to the current time
                // on every pass. Any non-empty answer other than lowercase n opens the date prompt
                // instead.
                String overrideActivationDate = "n";
                overrideActivationDate = ConsoleUtil.readLine(String.format("\nTrials start today. Override activation date of today? [%s] ", overrideActivationDate)).trim();
                if (overrideActivationDate.length() == 0 || overrideActivationDate.equals("n")) {
                    activationDate = new Date();
                } else {
                    System.out.println("\nEnter activation date:");
                    input = ConsoleUtil.readLine(String.format("  Activation Date: [%s] ", df.format(activationDate))).trim();
                    activationDate = input.length() == 0 ? activationDate : df.parse(input);
                }
            }
            else {
                // Other types always ask for the date. The default is the value from the previous
                // pass, or the start time on the first pass.
                System.out.println("\nEnter activation date:");
                input = ConsoleUtil.readLine(String.format("  Activation Date: [%s] ", df.format(activationDate))).trim();
                activationDate = input.length() == 0 ? activationDate : df.parse(input);
            }

            // Only the duration for the chosen type is asked. The other two keep their values and
            // are not used when the License is built.
            if (type.equals(License.Type.Trial)) {
                System.out.println("\nTrial expiration:");
                input = ConsoleUtil.readLine(String.format("  Trial Expiration in Days: [%d] ", trialDays)).trim();
                trialDays = input.length() == 0 ? trialDays : Short.parseShort(input);
            } else if (type.equals(License.Type.Subscription)) {
                System.out.println("\nSubscription expiration:");
                input = ConsoleUtil.readLine(String.format("  Subscription Expiration in Years: [%d] ", subscriptionYears)).trim();
                subscriptionYears = input.length() == 0 ? subscriptionYears : Short.parseShort(input);
            } else if (type.equals(License.Type.Permanent)) {
                System.out.println("\nMaintenance expiration:");
                input = ConsoleUtil.readLine(String.format("  Maintenance Expiration in Years: [%d] ", maintainYears)).trim();
                maintainYears = input.length() == 0 ? maintainYears : Short.parseShort(input);
            }

            // The installation count is asked only for Analytics Connector. Otherwise it keeps its
            // last value, 1 unless changed in an earlier Analytics Connector pass, and is still
            // printed and stored.
            if (product.equals(License.Product.AnalyticsConnector)) {
                System.out.println("\nBulk license:");
                input = ConsoleUtil.readLine(String.format("  Number of Allowed Installations: [%d] ", installNum)).trim();
                installNum = input.length() == 0 ? installNum
                        : Short.parseShort(input);
            }

            System.out.println("\nClient information:");
            input = ConsoleUtil.readLine(String.format("  Company name: [%s] ", company)).trim();
            company = input.length() == 0 ? company : input;
            input = ConsoleUtil.readLine(String.format("  Contact email: [%s] ", email)).trim();
            email = input.length() == 0 ? email : input;

            System.out.println("\nReview License Information:");
            System.out.println(String.format("  Licensed Product: %s", product));
            System.out.println(String.format("  License Type: %s", type));
            if (product == License.Product.AnalyticsConnector) {
                System.out.println(String.format("  Sources: %s", sources));
                System.out.println(String.format("  Consumers: %s", consumers));
                System.out.println(String.format("  Version: %d.%d", majorVer, minorVer));
            }
            // For trials the activation date appears in the expiry line below instead.
            if (!type.equals(License.Type.Trial)) {
                System.out.println(String.format("  Activation Date: %s", df.format(activationDate)));
            }

            if (type.equals(License.Type.Trial)) {
                System.out.println(String.format("  Trial starts on %s and expires in %d days", df.format(activationDate), trialDays));
            } else if (type.equals(License.Type.Subscription)) {
                System.out.println(String.format("  Subscription expires in %d years", subscriptionYears));
            } else if (type.equals(License.Type.Permanent)) {
                System.out.println(String.format("  Maintenance expires in %d years", maintainYears));
            }
            System.out.println(String.format("  Number of Allowed Installations: %d", installNum));
            System.out.println(String.format("  Company: %s", company));
            System.out.println(String.format("  Email: %s", email));

            // New builders are made on each pass so that messages from an earlier pass do not
            // carry over. Errors force another edit pass without asking for confirmation; warnings
            // are printed but still allow confirming.
            err = new StringBuilder();
            warn = new StringBuilder();

            if (product == License.Product.AnalyticsConnector) {

                if (sources.size() == 0) {
                    err.append("\nNo supported data sources selected.");
                }
                if (consumers.size() == 0) {
                    err.append("\nNo supported consumers selected.");
                }

                // Sources [MicroStrategy] with consumers [PowerBI] is an error. Sources [Cognos,
                // MicroStrategy] with consumers [PowerBI] is only a warning, because the pair is
                // an error only when each list holds nothing else.
                if (sources.size() == 1 && sources.get(0).equals(License.Server.MicroStrategy) &&
                        consumers.size() == 1 && consumers.get(0).equals(License.Client.PowerBI)) {
                    err.append("\nMicroStrategy to Power BI connection is not supported.");
                } else if (sources.contains(License.Server.MicroStrategy) && consumers.contains(License.Client.PowerBI)) {
                    warn.append("\nMicroStrategy to Power BI connection is not supported.");
                }
            }

            // getElapseDaysOfFuture counts days from License.DAY0, and an activation date earlier
            // than that is rejected here.
            if (activationDate.before(License.DAY0)) {
                err.append(String.format("\nInvalid activation date %s.", df.format(activationDate)));
            }

            if (err.length() > 0) {
                System.out.println("\nError:" + err.toString() + "\nPlease edit this license.\n");
                confirm = false;
            } else {
                if (warn.length() > 0) {
                    System.out.println("\nWarning:" + warn.toString());
                }

                input = ConsoleUtil.readLine(String.format("\nIs this information correct? [y/n] ")).trim();
                // Only y or Y confirms. Any other answer, including a blank one, starts another
                // pass with the current values as defaults.
                confirm = input.equalsIgnoreCase("y");
                if (!confirm) {
                    System.out.println("\n\n");
                }
            }

        } while(!confirm);

        // The License is built only after confirmation. Version numbers are set for both products,
        // so a Migration Assistant key carries whatever major and minor values are current.
        License k = new License();

        k.setVersion(keyVer);
        k.setType(type);
        for (License.Server s : sources) {
            k.setServer(s, true);
        }
        for (License.Client c : consumers) {
            k.setClient(c, true);
        }
        k.setMajorVersion(majorVer);
        k.setMinorVersion(minorVer);

        // Trial and Subscription store an expiry day count, and Permanent stores a maintenance day
        // count instead. Each is the activation date plus the chosen days or years, measured from
        // License.DAY0.
        if (type.equals(License.Type.Trial)) {
            k.setExpiryDays(getElapseDaysOfFuture(activationDate, Calendar.DATE, trialDays));
        } else if (type.equals(License.Type.Subscription)) {
            k.setExpiryDays(getElapseDaysOfFuture(activationDate, Calendar.YEAR, subscriptionYears));
        } else if (type.equals(License.Type.Permanent)) {
            k.setMaintenanceDays(getElapseDaysOfFuture(activationDate, Calendar.YEAR, maintainYears));
        }

        k.setCount(installNum);
        k.setName(company);
        k.setEmail(email);
        k.setProduct(product);

        // The key is written as UTF-8 text to Norrirex.key in the working directory. Files.write
        // with no options creates the file, or truncates it if it already exists.
        Path path = Paths.get("Norrirex.key");
        Files.write(path, k.encrypt().getBytes("UTF8"));

        System.out.println(String.format("\nKey file is saved at %s.", path.toAbsolutePath()));
    }

    /**
     * Returns how many whole days lie between License.DAY0 and startDate moved forward by num
     * units. For example, if startDate is 100 days after DAY0, unit is Calendar.DATE and num is
     * 30, the calendar lands 130 days after DAY0 and 130 is returned. A partial day is dropped by
     * the conversion. A num of 0 returns 0 without looking at startDate.
     */
    private static short getElapseDaysOfFuture(Date startDate, int unit, short num) {
        if (num == 0) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(unit, num);
        return (short)TimeUnit.DAYS.convert(calendar.getTimeInMillis() - License.DAY0.getTime(), TimeUnit.MILLISECONDS);
    }
}
