package com.vmware.assetmanagement;

import com.vmware.assetmanagement.modle.AssessmentTarget;

import java.util.List;
import java.util.Map;

/**
 * This is the main interface of application.
 */
public interface Assessment {
    /**
     * Load the targets to be collected.
     *
     * @param targetsFile
     * @throws AssessmentException
     */
    void loadTargetsFromFile(String targetsFile) throws AssessmentException;

    /**
     * Load the customer information from disk file.
     * @throws AssessmentException
     */
    void loadCustomerInfoFromFile() throws AssessmentException;

    /**
     * Add one target to assessment.
     *
     * @param target
     * @throws AssessmentException
     */
    void addTarget(AssessmentTarget target) throws AssessmentException;

    /**
     * Get all targets of the assessment.
     *
     * @return
     */
    List getAllTargets();

    /**
     * Validate all targets and report all invalid targets.
     *
     * @throws AssessmentException
     */
    void validateAllTargets() throws AssessmentException;

    /**
     * Checks a single target. Like the other operations here, it reports failure by throwing
     * AssessmentException, whose ExceptionCode carries the numeric code. validateAllTargets is
     * documented to report every invalid target; this covers one.
     */
    void validateTarget(AssessmentTarget target) throws AssessmentException;

    /**
     * Collect data from all targets.
     *
     * @param verbose
     * @return
     * @throws AssessmentException
     */
    byte[] collectAllData(boolean verbose) throws AssessmentException;

    /**
     * Collect one target data.
     *
     * @param target
     * @param verbose
     * @return
     */
    byte[] collectData(AssessmentTarget target, boolean verbose);

    /**
     * Dump the collection data to disk file.
     *
     * @param filePath
     * @param data
     * @throws AssessmentException
     */
    void saveDatatoFile(String filePath, String data) throws AssessmentException;

    /**
     * Get customer information of assessment.
     *
     * @return
     */
    Map<String, String> getCustomerInfo();

    /**
     * Set customer information of assessment.
     */
    void setCustomerInfo(Map<String, String> info);

    /**
     * Resets collected target data.
     */
    void reset();

    /**
     * Returns the project name associated with the assessment.
     */
    String getProjectName();
}
