/*
 * Supplies the fixed text shown before each command line in the interactive shell, as Spring's
 * PromptProvider bean.
 */
package com.vmware.assetmanagement.shell;

import org.jline.utils.AttributedString;
import org.springframework.shell.jline.PromptProvider;
import org.springframework.stereotype.Component;

@Component
public class CustomPromptProvider implements PromptProvider {

    @Override
    public AttributedString getPrompt() {
        return new AttributedString("AssessmentTool:>");
    }
}
