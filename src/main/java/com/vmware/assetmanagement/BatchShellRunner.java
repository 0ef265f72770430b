/*
 * Runs one console command per process: run takes the first raw argument as the subcommand and
 * sends it to a handler, falling back to help. The data-file handlers share one order: the
 * disclaimer step, a check that required options appear with the right number of values, a check
 * that no unknown argument was given, password initialization with false, and file validation,
 * before they call AssessmentUtil. An AssessmentException shows its message and ends the process
 * with -1; any other exception is logged and reported as unknown parameters.
 */
package com.vmware.assetmanagement;

import com.vmware.assetmanagement.constants.AssessmentConst;
import com.vmware.assetmanagement.utils.AssessmentUtil;
import com.vmware.assetmanagement.utils.ConfigUtil;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.assetmanagement.utils.FileUtil;
import com.vmware.assetmanagement.utils.ShellUtil;
import com.vmware.vlat.logging.LoggerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * This class implements ApplicationRunner to handle console operation.
 */
public class BatchShellRunner implements ApplicationRunner {
    private static final Logger logger = LoggerUtils.getLogger(BatchShellRunner.class);

    @Override
    public void run(ApplicationArguments args) {
        try {
            List<String> argList = Arrays.asList(args.getSourceArgs());
            // No arguments, or an unrecognized first argument, lead to the help text.
            String subCommand = "help";
            if (!argList.isEmpty()) {
                subCommand = argList.get(0);
            }

            // Matching is exact and case-sensitive and uses the first argument only; each handler
            // checks the remaining arguments itself.
            if (subCommand.equals("analyze")) {
                runAnalyze(args);
            } else if (subCommand.equals("collect")) {
                runCollector(args);
            } else if (subCommand.equals("merge")) {
                runMerge(args);
            } else if (subCommand.equals("init")) {
                runInit(args);
            } else if (subCommand.equals("convert")) {
                runConvert(args);
            } else if (subCommand.equals("version")) {
                runVersion(args);
            } else {
                runHelp();
            }
        } catch (AssessmentException ex) {
            // Expected failures show only their localized message, and the process ends with exit
            // status -1.
            ShellUtil.showMessage(ex.getMessage());
            ShellUtil.split();
            System.exit(-1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Internal Error:", ex);
            // The stack trace goes only to the log; the user sees the generic unknown-parameters
            // message.
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.unknownParameters"));
            ShellUtil.split();
            System.exit(-1);
        }
        ShellUtil.split();
    }

    private void maskWarning() {
        // The prompt appears only when licenseKeyMask is "off" (trimmed, any case); a missing
        // setting counts as "on".
        String mask = ConfigUtil.get("licenseKeyMask", "on");
        if (mask.trim().toLowerCase().equals("off")) {
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.keymask"));
        }
    }

    private void disclaimer() {
        // The disclaimer prompt is disabled.
    }

    private void disclaimer_removed() throws AssessmentException {
        // A marker file under the user directory records an earlier acceptance, so the prompt
        // appears only until the user accepts once.
        String markFile = FileUtil.getAbsolutePathName(AssessmentConst.defaultMarkFile, FileUtil.userDir);
        File markF = Paths.get(markFile).toFile();
        if (markF.exists()) {
            return;
        }


        //Show disclaimer to user for confirmation
        String[] messages = new String[]{EnvUtil.getI18nPrompt("disclaimer.page1.text"),
                EnvUtil.getI18nPrompt("disclaimer.page2.text"),
                EnvUtil.getI18nPrompt("prompt.typeAccept")};

        // Refusing ends the process with -1 before the marker is written, so the prompt comes back
        // on the next run.
        if (!AssessmentUtil.promptConfirm(messages,"accept",null)) {
            logger.info("User doesn't accept the disclaimer");
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.disclaimerDenied"));
            System.exit(-1);
        }

        try {
            markF.createNewFile();
        } catch (IOException e) {
            logger.log(Level.SEVERE,"Cannot create the file: ", e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR, markFile);
        }
    }

    private void runVersion(ApplicationArguments args) throws AssessmentException {
        // Only the word "version" itself is allowed, so any extra argument is rejected.
        checkValidCommandParameters(args, "version");
        ShellUtil.showMessage("vSphere Software Asset Management tool version 1.5");

        ShellUtil.split();
    }

    private void runConvert(ApplicationArguments args) throws AssessmentException {
        disclaimer();
        // Requires --data with exactly one value. For example, "convert --data=a.json
        // --data=b.json" fails with INVALID_PARAMETERS_SIZE.
        checkExistCommandParameters(args,1, "data");
        checkValidCommandParameters(args, "--data=", "convert");
        logger.info("Check the password init has been done.");
        AssessmentUtil.initPassword(false);

        String[] dataFiles = checkOptionFileValid(args, "data");
        if(dataFiles == null) {
            logger.severe("The file provided doesn't exist!");
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.dataFileInvalid"));
            System.exit(-1);
        }

        // Only the first file is used; the count check above allows just one.
        AssessmentUtil.convert(dataFiles[0]);
    }

    private void runHelp() {
        ShellUtil.showMessage("Usage: vsam COMMAND [arguments]");
        ShellUtil.split();
        ShellUtil.showMessage("Commands:");
        ShellUtil.split();
        ShellUtil.showIndentMessage("init");
        ShellUtil.showIndentMessage(EnvUtil.getI18nPrompt("prompt.help.init"));
        ShellUtil.split();
        ShellUtil.showIndentMessage("collect [--target=targetFileName] [--v]");
        ShellUtil.showIndentMessage(EnvUtil.getI18nPrompt("prompt.help.collect"));
        ShellUtil.split();
        ShellUtil.showIndentMessage("analyze --data=dataFileName");
        ShellUtil.showIndentMessage(EnvUtil.getI18nPrompt("prompt.help.analyze"));
        ShellUtil.split();
        ShellUtil.showIndentMessage("merge --data=dataFileName1 --data=dataFileName2");
        ShellUtil.showIndentMessage(EnvUtil.getI18nPrompt("prompt.help.merge"));
        ShellUtil.split();
        ShellUtil.showIndentMessage("convert --data=dataFileName");
        ShellUtil.showIndentMessage(EnvUtil.getI18nPrompt("prompt.help.convert"));
        ShellUtil.split();
        ShellUtil.showIndentMessage("version");
        ShellUtil.showIndentMessage(EnvUtil.getI18nPrompt("prompt.help.version"));
        ShellUtil.split();
        ShellUtil.showIndentMessage("help");
        ShellUtil.showIndentMessage(EnvUtil.getI18nPrompt("prompt.help.help"));
        ShellUtil.split();
    }

    private void runInit(ApplicationArguments args) throws AssessmentException {
        disclaimer();
        checkValidCommandParameters(args, "init");

        logger.info("Init Password for the first time usage of the application.");
        // init is the only command that passes true to initPassword; every other handler passes
        // false.
        AssessmentUtil.initPassword(true);
    }

    private void runPackage(ApplicationArguments args) throws AssessmentException {
        disclaimer();
        checkExistCommandParameters(args,1, "data");
        checkValidCommandParameters(args, "--data=", "package");
        logger.info("Check the password init has been done.");
        AssessmentUtil.initPassword(false);

        String[] dataFiles = checkOptionFileValid(args, "data");
        if(dataFiles ==null) {
            logger.severe("The file provided doesn't exist!");
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.dataFileInvalid"));
            System.exit(-1);
        }

        // Without the textonly option the file goes to publicKeyEncrypt; with it, the file goes to
        // showRawData instead.
        if (!args.containsOption("textonly")) {
            AssessmentUtil.publicKeyEncrypt(dataFiles[0]);
        } else {
            AssessmentUtil.showRawData(dataFiles[0]);
        }
    }

    private void runAnalyze(ApplicationArguments args) throws AssessmentException {
        disclaimer();
        checkExistCommandParameters(args,1, "data");
        checkValidCommandParameters(args, "--data=", "analyze");
        AssessmentUtil.initPassword(false);

        String[] dataFiles = checkOptionFileValid(args, "data");
        if(dataFiles == null) {
            logger.severe("The file provided doesn't exist!");
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.dataFileInvalid"));
            System.exit(-1);
        }

        AssessmentUtil.genReport(dataFiles[0]);
        // The mask warning comes after the report, so it is the last message printed.
        maskWarning();
    }

    private void runMerge(ApplicationArguments args) throws AssessmentException {
        disclaimer();
        // Merge needs exactly two --data values, for example "merge --data=a.json --data=b.json";
        // one or three values fail the count check.
        checkExistCommandParameters(args,2, "data");
        checkValidCommandParameters(args, "--data=", "merge");
        AssessmentUtil.initPassword(false);

        String[] dataFiles = checkOptionFileValid(args, "data");
        if(dataFiles == null) {
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("error.dataFileInvalid"));
            System.exit(-1);
        }

        // All validated names are passed in the form given on the command line.
        AssessmentUtil.merge(dataFiles);
    }

    private void runCollector(ApplicationArguments args) throws AssessmentException {
        disclaimer();
        // There is no presence check here because --target is optional and --v is a flag. The flag
        // must be written exactly as "--v", since only "--v", "--target=..." and "collect" pass
        // this check.
        checkValidCommandParameters(args,"--target=","--v","collect");
        AssessmentUtil.initPassword(false);
        System.out.println();
        // The factory also reloads the customer information from file on each call and only logs a
        // failure to do so.
        Assessment assessment = AssessmentFactory.getInstance();
        boolean verbose = false;
        if(args.containsOption("v")) {
            verbose = true;
        }
        String targetsFile;
        String[] files = checkOptionFileValid(args, "target");
        if(files == null) {
            // Without --target the default name is passed on unresolved, unlike a name given by
            // the user, which was checked against FileUtil.pwd.
            targetsFile = "targets.csv";
            ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.defaultTargetChoose")
                    + ": " + targetsFile);
            logger.info("Choose the default targets file: " + targetsFile);
            ShellUtil.split();
        } else {
            targetsFile = files[0];
        }

        // The targets are loaded into the assessment before it is handed to collectData.
        assessment.loadTargetsFromFile(targetsFile);
        AssessmentUtil.collectData(assessment, verbose);
        maskWarning();
    }

    private String[] checkOptionFileValid(ApplicationArguments args, String optionName) throws AssessmentException {
        System.out.println();
        // getOptionValues returns null for an absent option, so the list is used only after
        // containsOption confirms the option is present. A bare "--name" gives an empty list, and
        // null is returned.
        List<String> values = args.getOptionValues(optionName);
        if (args.containsOption(optionName)) {
            if (values.isEmpty()) {
                return null;
            }
            // Each value is resolved against FileUtil.pwd for the existence check, but the
            // original values are returned, so callers get the names unchanged.
            List<String> fileNames = values.stream().map(v -> FileUtil.getAbsolutePathName(v,FileUtil.pwd)).collect(Collectors.toList());
            for (String file : fileNames) {
                File dataDir = new File(file);
                if (!dataDir.exists() || !dataDir.isFile()) {
                    logger.warning("Failed to find the file: " + file);
                    // The first path that is missing or is a directory stops validation with
                    // FILE_NOTEXIST_ERROR.
                    throw new AssessmentException(AssessmentException.ExceptionCode.FILE_NOTEXIST_ERROR, file);
                }
            }

            return values.toArray(new String[0]);
        }

        return null;
    }

    /* Throwing Exception when parameters are invalid. */
    private void checkValidCommandParameters(ApplicationArguments args, String... optionNames) throws AssessmentException {
        List<String> argList = Arrays.asList(args.getSourceArgs());

        Set<String> parasChecking = new HashSet<>();

        for (String name : optionNames) {
            parasChecking.add(name);
        }

        for (String arg : argList) {
            // Every raw argument, the subcommand included, must be in the allowed set. An argument
            // is cut just after its first "=", so "--data=x.json" becomes "--data=" and matches as
            // a prefix. An argument without "=", or one that starts with it, must match exactly.
            if (arg.indexOf("=") > 0) {
                arg = arg.substring(0, arg.indexOf("=") + 1);
            }
            if (!parasChecking.contains(arg)) {
                ShellUtil.split();
                throw new AssessmentException(AssessmentException.ExceptionCode.UNKNOWN_PARAMETERS, arg);
            }
        }
    }

    /* Throwing Exception when parameters are invalid. */
    private void checkExistCommandParameters(ApplicationArguments args, int number, String... optionNames) throws AssessmentException {
        for (String name : optionNames) {
            // Each required option must appear; blank names are skipped.
            if (!args.containsOption(name) && !name.trim().isEmpty()) {
                ShellUtil.split();
                throw new AssessmentException(AssessmentException.ExceptionCode.PARAMETER_NOEXIST, name);
            }
        }

        // Every option given, required or not, must then carry exactly number values; a flag such
        // as --v counts as zero.
        for (String arg : args.getOptionNames()) {
            List<String> values = args.getOptionValues(arg);
            int count = 0;
            if (values != null) {
                count = values.size();
            }

            if (number != count) {
                ShellUtil.split();
                throw new AssessmentException(AssessmentException.ExceptionCode.INVALID_PARAMETERS_SIZE, arg);
            }
        }
    }
}
