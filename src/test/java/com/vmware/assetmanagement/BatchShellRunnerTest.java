/*
 * Runs BatchShellRunner with command-line arguments and checks the text it prints: the usage when
 * no command is given, and the version for the version command.
 */
package com.vmware.assetmanagement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.assetmanagement.utils.Fixtures;

import org.junit.jupiter.api.Test;
import org.springframework.boot.DefaultApplicationArguments;

class BatchShellRunnerTest {

    /**
     * Wraps the arguments as Spring Boot ApplicationArguments and returns everything the runner
     * printed to System.out.
     */
    private String run(String... args) throws Exception {
        return Fixtures.output(() -> new BatchShellRunner().run(new DefaultApplicationArguments(args)));
    }

    @Test
    void noCommandPrintsTheUsage() throws Exception {
        String usage = run();
        assertTrue(usage.contains("Usage: vsam COMMAND [arguments]"), usage);
        assertTrue(usage.contains("merge --data=dataFileName1 --data=dataFileName2"), usage);
    }

    @Test
    void versionPrintsTheVersion() throws Exception {
        assertTrue(run("version").contains("vSphere Software Asset Management tool version 1.5"));
    }
}
