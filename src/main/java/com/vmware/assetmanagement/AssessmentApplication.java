/*
 * Starts the tool in three steps: it works out the locale for messages from configuration, makes
 * sure the working directories exist, and then hands the arguments to Spring Boot. If the
 * arguments contain "shell" or "-shell", the full application context starts. Any other arguments
 * start a context built from BatchShellRunner, which runs one console command. The locale is set
 * before anything else, so it is in place before any message is shown.
 */
package com.vmware.assetmanagement;

import com.vmware.assetmanagement.utils.ConfigUtil;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.assetmanagement.utils.ShellUtil;
import com.vmware.vlat.logging.LoggerUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * End to end application to collect data from vCenter.
 */
@SpringBootApplication
public class AssessmentApplication {
    private static final Logger logger = LoggerUtils.getLogger(AssessmentApplication.class);

    public static void main(String[] args) {
        //Determine the locale used for i18n
        String localeStr = ConfigUtil.get("locale", "en.US");
        String country;
        // A locale such as "en.US" gives country "US" from the characters after the separator. The
        // value is therefore expected to hold a two-letter language, one separator and the
        // country. An empty value falls back to the separate country setting.
        if (!localeStr.isEmpty()) {
            //format 'en.US' from configure xml
            country = localeStr.substring(3);
        } else {
            //Fetch from country set of configure
            country = ConfigUtil.get("country", "US");
        }
        String defaultLang = localeStr.isEmpty() ? "en" : localeStr.substring(0, 2);
        // A country of "cn", in any case and with surrounding spaces, makes the default language
        // "zh". An explicit "lang" setting still overrides it on the next step.
        if (country.trim().toLowerCase().equals("cn")) {
            defaultLang = "zh";
        }
        String lang = ConfigUtil.get("lang", defaultLang);

        logger.info("current locale is: " + lang + "_" + country);
        EnvUtil.setLocale(new Locale(lang, country));
        try {
            // Prepare the directories
            Path logPath = Paths.get("log");
            // Each directory is created relative to the working directory, one level only. An
            // existing one is left as it is.
            if (!Files.exists(logPath)) {
                Files.createDirectory(logPath);
            }

            Path resultsPath = Paths.get("results");
            if (!Files.exists(resultsPath)) {
                Files.createDirectory(resultsPath);
            }
            logger.info("Check and prepare the directory of results");

            Path submissionPath = Paths.get("submission");
            if (!Files.exists(submissionPath)) {
                Files.createDirectory(submissionPath);
            }

            Path profilePath = Paths.get("conf");
            if (!Files.exists(profilePath)) {
                Files.createDirectory(profilePath);
            }
            logger.info("Check and prepare the directory of profiles");


            List<String> argList = Arrays.asList(args);
            // Both spellings are checked because these are raw arguments. The full array,
            // including the flag, is still passed to Spring.
            if (argList.contains("-shell") || argList.contains("shell")) {
                logger.info("Application is In Shell Mode");
                SpringApplication app = new SpringApplication(AssessmentApplication.class);
                app.setBannerMode(Banner.Mode.OFF);
                app.run(args);

            } else {
                logger.info("Application is In Console Mode");
                // Registering BatchShellRunner as the source makes it the bean that Spring Boot
                // calls as an ApplicationRunner once the context is up.
                SpringApplication app = new SpringApplication(BatchShellRunner.class);
                app.setBannerMode(Banner.Mode.OFF);
                app.run(args);
            }

        } catch (IOException ex) {
            // A directory failure ends the process with -1 after a localized message. Any other
            // failure, including one from Spring startup, is reported as a generic
            // unknown-parameters error.
            logger.log(Level.SEVERE, "IO Error when creating directories of log, results, submission and profiles", ex);
            ShellUtil.showMessage(EnvUtil.getI18nMessage("error.directoryCreateFailed"));
            System.exit(-1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Internal Error: ", ex);
            ShellUtil.split();
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.unknownParameters"));
            System.exit(-1);
        }

    }
}
