/*
 * Static file helpers for the package: listing and regex-searching directories, resolving paths
 * against a working directory, reading gzip text, CSV records and key=value files, writing bytes
 * and making timestamps. The methods share no state beyond the logger and the two
 * working-directory fields, so they can be called in any order. The CSV and property readers log
 * failures and rethrow them as AssessmentException with a not-found or read-error code, while the
 * directory helpers print errors and return what they have.
 */
package com.vmware.assetmanagement.utils;

import com.vmware.assetmanagement.AssessmentException;
import com.vmware.vlat.logging.LoggerUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class FileUtil {
    private static final Logger logger = LoggerUtils.getLogger(FileUtil.class);
    /**
     * Read once from the user.dir property when the class loads; userDir starts as the same
     * string, and reassigning either public field leaves the other unchanged.
     */
    public static String pwd = System.getProperty("user.dir");
    public static String userDir = pwd;

    /**
     * Returns bare entry names, with no path, or null when dir is not a directory; an error
     * opening the stream is printed to stderr and yields an empty list.
     */
    public static List<String> getFileList(String dir) {
        Path basefile = Paths.get(dir);
        boolean isDir = Files.isDirectory(basefile);
        if(!isDir)
            return null;
        List<String> files = new ArrayList<String>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(basefile)) {
            for (Path file: stream) {
                files.add(file.getFileName().toString());
            }
        } catch (IOException | DirectoryIteratorException x) {
            // IOException can never be thrown by the iteration.
            // In this snippet, it can only be thrown by newDirectoryStream.
            System.err.println(x);
        }
        return files;
    }



    /**
     * Keeps only the lines after the first blank or whitespace-only line, joined with no
     * separators in the default charset: lines "hdr", "", "ab", "cd" give the bytes of "abcd", and
     * a file with no blank line gives an empty array.
     */
    static byte[] trunkData(String vlfEncryptedFilename) throws IOException {
        boolean hasEmptyLine = false;
        List<String> stringList=Files.readAllLines(Paths.get(vlfEncryptedFilename));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(String line : stringList){
            if(hasEmptyLine) {
                out.write(line.getBytes());
            }
            if(line.trim().isEmpty())
                hasEmptyLine = true;
        }
        return out.toByteArray();
    }

    /**
     * A leading separator or a colon at index 1, as in a drive letter, marks an absolute path that
     * is only normalized; otherwise the name is joined to currentDir, so "../a.txt" under
     * "/home/x" becomes "/home/a.txt"; null filename, or a relative one with null currentDir,
     * gives null.
     */
    public static String getAbsolutePathName(String filename, String currentDir) {
        if (filename==null)
            return null;
        if (filename.trim().startsWith(File.separator)) {
            return Paths.get(filename).normalize().toString();
        }
        if (filename.trim().indexOf(':')==1){
            return Paths.get(filename).normalize().toString();
        }
        // assume a relative path here
        if (currentDir==null)
            return null;
        String parent = currentDir.trim();
        if (!parent.endsWith(File.separator))
            parent = parent + File.separator;
        return Paths.get(parent + filename).normalize().toString();
    }

    /**
     * Returns the single match, null when there is none, and throws IllegalStateException for two
     * or more.
     */
    public static File searchFile(String dir, String filename) {
        List<File> founds = searchFiles(dir,filename);

        assert founds != null;
        if (founds.size()>1) {
            logger.warning("Warning: Found more than 1 matched files, please check the Directory: " + dir+filename);
            throw new IllegalStateException("May Contain multiple search results!");
        }

        if (!founds.isEmpty()){
            return founds.get(0);
        }

        return null;
    }

    /**
     * filename is a regular expression that must match the whole path string of a regular file at
     * any depth under dir, not just its name; a missing dir gives an empty list, and a walk error
     * is printed and returns the files found so far.
     */
    private static List<File> searchFiles(String dir, String filename) {
        List<File> founds = new ArrayList<>();

        if (!Files.exists(Paths.get(dir))){
            return founds;
        }
        try {
            Files.walk(Paths.get(dir))
                    .filter(Files::isRegularFile)
                    .filter(file->file.toString().matches(filename))
                    .forEach(file-> founds.add(file.toFile()));
        } catch (IOException | UncheckedIOException e) {
            e.printStackTrace();
        }

        return founds;
    }

    public static void saveToFile(String filename, byte[] content) throws IOException {
        Path filePath = Paths.get(filename);
        Files.write(filePath,content);
    }

    /**
     * Decodes as UTF-8 and ends every line with '\n', so CRLF becomes LF and non-empty output
     * always ends in a newline.
     */
    public static String gunzip(File input) throws IOException {
        try (GZIPInputStream gis = new GZIPInputStream(new FileInputStream(input));
             BufferedReader br = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8))) {
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    public static List<List<String>> getRecordsFromCsv(String filename) throws AssessmentException {
        List<List<String>> records = new ArrayList<List<String>>();
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String line;
            boolean isHeaderTreated = false;
            while ((line = br.readLine()) != null) {
                if(line.trim().isEmpty()) continue;
                // Plain comma split with no quote handling; String.split drops trailing empty
                // fields, so "a,b,," gives two values.
                String[] values = line.split(",");
                // Only the first non-blank line is tested: "Host,IP" is kept as data because its
                // lowercased first field contains host, while "Name,IP" is dropped as a header.
                if (!isHeaderTreated){
                    isHeaderTreated = true;
                    String firstField = values[0].toLowerCase();
                    if (firstField.contains("esx") ||
                            firstField.contains("host") ||
                            firstField.contains("vc") ||
                            firstField.contains("center") ) {
                        // Processing the record
                        logger.log(Level.INFO, "No header found in the csv file");
                    } else {
                        logger.log(Level.INFO, "Header found in the csv file: " + line);
                        continue;
                    }
                }
                records.add(Arrays.asList(values));
            }
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "Failed to find the properties file: " + filename, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.FILE_NOTEXIST_ERROR,filename);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error when reading the properties file: " + filename, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_READ_ERROR,filename);
        }
        return records;
    }

    public static Map<String, String> getPropsFromFile(String filename) throws AssessmentException {
        return getPropsFromFile(filename,null);
    }

    /**
     * Only "gb2312", ignoring case and surrounding spaces, selects GB2312; null or any other value
     * reads UTF-8.
     */
    public static Map<String, String> getPropsFromFile(String filename, String encoding) throws AssessmentException {
        Charset charset = StandardCharsets.UTF_8;
        if (encoding!=null) {
            if (encoding.trim().toLowerCase().equals("gb2312")) {
                charset = Charset.forName("GB2312");
            }
        }

        Map<String, String> props = new HashMap<String, String>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset))) {
            String line;
            while ((line = br.readLine()) != null) {

                // Only a # in the first column marks a comment.
                if (line.startsWith("#"))
                    continue;

                if (!line.contains("="))
                    continue;

                // Splitting at the first = keeps later ones in the value, so "a = b=c" stores "a"
                // to "b=c"; a repeated key keeps its last value.
                int indexOfSeparator = line.indexOf("=");

                String key = line.substring(0,indexOfSeparator);
                String value = line.substring(indexOfSeparator+1,line.length());

                // The test runs before trimming, so a key of only spaces is stored as the empty
                // string.
                if (key==null || key.isEmpty())
                    continue;

                if (value != null) {
                    props.put(key.trim(), value.trim());
                } else {
                    props.put(key.trim(), "");
                }
            }
        } catch (FileNotFoundException e) {
            logger.info("Failed to find the properties file: " + filename);
            throw new AssessmentException(AssessmentException.ExceptionCode.FILE_NOTEXIST_ERROR,filename);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error when reading the properties file: " + filename, e);
            throw new AssessmentException(AssessmentException.ExceptionCode.IO_READ_ERROR,filename);
        }
        return props;
    }

    static String getTimestampString() {
        // One digit string of year, month, day, 24-hour time and seconds in the default time zone;
        // three y letters still print the full year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMddHHmmss");
        return dateFormat.format(new Date());
    }
}
