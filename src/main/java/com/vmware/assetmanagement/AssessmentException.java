/*
 * Defines the application's checked exception. Its message is built from a localized pattern,
 * chosen by an error code and filled with string arguments. Each ExceptionCode pairs a numeric
 * code with a pattern fetched through EnvUtil by key. Callers pass the values that fill the
 * pattern, such as a file path or an option name, and getCode exposes the number for the chosen
 * code.
 */
package com.vmware.assetmanagement;

import com.vmware.assetmanagement.utils.EnvUtil;

/**
 * AssessmentException is for exception in application.
 */
public class AssessmentException extends  Exception{

    private ExceptionCode ecode;

    public AssessmentException(ExceptionCode code, String... message) {
        // The cast spreads the strings as separate format arguments, so a pattern with one "%s" is
        // filled by the first message. If fewer strings are given than the pattern has specifiers,
        // String.format throws instead of building the message.
        super(String.format(code.pattern, (Object[]) message));
        this.ecode = code;
    }

    /**
     * Delegates to the enum, so the number depends only on the code passed at construction.
     */
    public int getCode() {
        return ecode.getCode();
    }
    public enum ExceptionCode {

        /**
         * Each pattern is fetched once, when the enum class is first initialized, and then stored,
         * so a later change to the locale does not alter it. Some lookup keys differ from the
         * constant names: UNKNOWN_TARGET_TYPE uses TARGET_TYPE_ERROR and UNKNOWN_PARAMETERS uses
         * PARAMETER_ERROR. Codes 101 to 128 form one range; 501 and 502 stand apart.
         */
        DUPLICATED_TARGET_ERROR(101, EnvUtil.getI18nException("DUPLICATED_TARGET_ERROR")),
        NULL_BYTES_ERROR(102, EnvUtil.getI18nException("NULL_BYTES_ERROR")),
        JSON_FORMAT_ERROR(103, EnvUtil.getI18nException("JSON_FORMAT_ERROR")),
        TARGETS_NULL_ERROR(104, EnvUtil.getI18nException("TARGETS_NULL_ERROR")),
        TARGETS_VALIDATE_ERROR(105, EnvUtil.getI18nException("TARGETS_VALIDATE_ERROR")),
        FILE_NOTEXIST_ERROR(106, EnvUtil.getI18nException("FILE_NOTEXIST_ERROR")),
        PBEENCRYPTION_ERROR(107, EnvUtil.getI18nException("PBEENCRYPTION_ERROR")),
        PBEDECRYPTION_ERROR(108, EnvUtil.getI18nException("PBEDECRYPTION_ERROR")),
        AESENCRYPTION_ERROR(109, EnvUtil.getI18nException("AESENCRYPTION_ERROR")),
        AESDECRYPTION_ERROR(110, EnvUtil.getI18nException("AESDECRYPTION_ERROR")),
        PUBLICKEY_ENCRYPTION_ERROR(111, EnvUtil.getI18nException("PUBLICKEY_ENCRYPTION_ERROR")),
        PUBLICKEY_DECRYPTION_ERROR(112, EnvUtil.getI18nException("PUBLICKEY_DECRYPTION_ERROR")),
        FINGERPRINT_VERIFY_ERROR(113, EnvUtil.getI18nException("FINGERPRINT_VERIFY_ERROR")),
        IO_READ_ERROR(114, EnvUtil.getI18nException("IO_READ_ERROR")),
        IO_WRITE_ERROR(115, EnvUtil.getI18nException("IO_WRITE_ERROR")),
        FONT_LOAD_ERROR(116, EnvUtil.getI18nException("FONT_LOAD_ERROR")),
        REPORT_FRONTPAGE_ERROR(117, EnvUtil.getI18nException("REPORT_FRONTPAGE_ERROR")),
        REPORT_DETAILPAGE_ERROR(118, EnvUtil.getI18nException("REPORT_DETAILPAGE_ERROR")),
        REPORT_FONT_ERROR(119, EnvUtil.getI18nException("REPORT_FONT_ERROR")),
        UNKNOWN_TARGET_TYPE(120, EnvUtil.getI18nException("TARGET_TYPE_ERROR")),
        UNKNOWN_PARAMETERS(121, EnvUtil.getI18nException("PARAMETER_ERROR")),
        INVALID_PARAMETERS_SIZE(122, EnvUtil.getI18nException("PARAMETER_SIZE_ERROR")),
        PARAMETER_NOEXIST(123, EnvUtil.getI18nException("PARAMETER_NOEXIST_ERROR")),
        INCOMPLETED_LINKEDVC_FOUND(124, EnvUtil.getI18nException("INCOMPLETED_LINKEDVC_ERROR")),
        DUPLICATED_VCINSTANCE_ERROR(125, EnvUtil.getI18nException("DUPLICATED_VCINSTANCE_ERROR")),
        DUPLICATED_VCINSTANCE_IN_MERGE_ERROR(126, EnvUtil.getI18nException("DUPLICATED_VCINSTANCE_IN_MERGE_ERROR")),
        DUPLICATED_TARGET_IN_MERGE_ERROR(127, EnvUtil.getI18nException("DUPLICATED_TARGET_IN_MERGE_ERROR")),
        ABSENCE_LICENSES_INFO_ERROR(128, EnvUtil.getI18nException("ABSENCE_LICENSES_INFO_ERROR")),
        DATA_LAYOUT_ERROR(501, EnvUtil.getI18nException("DATA_LAYOUT_ERROR")),
        ALGORITHM_NOTSUPPORTED_ERROR(502, EnvUtil.getI18nException("ALGORITHM_NOTSUPPORTED_ERROR"));

        private int code;
        private String pattern;

        ExceptionCode(int code, String pattern) {
            this.code = code;
            this.pattern = pattern;
        }

        public int getCode() {
            return code;
        }
    }
}
