package com.vmware.assetmanagement;

import com.vmware.assetmanagement.impl.AssessmentImpl;
import com.vmware.vlat.logging.LoggerUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the factory which contains assessment interface. Will return the implementation instance of assessment interface.
 */
public class AssessmentFactory {
    private static final Logger logger = LoggerUtils.getLogger(AssessmentFactory.class);

    private static Assessment assessment = new AssessmentImpl();

    /**
     * One shared instance serves the whole run. Every call reloads customer information from file.
     * A failed load is only logged, and the instance is returned anyway.
     */
    public static Assessment getInstance() {
        try {
            assessment.loadCustomerInfoFromFile();
        } catch (AssessmentException e) {
            logger.log(Level.SEVERE,"Cannot get customer information from the config file.", e);
        }
        return assessment;
    }
}
