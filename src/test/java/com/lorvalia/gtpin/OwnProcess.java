package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs one test in a JVM of its own, for a run of the app that ends with GTFIDOApp.closeApp(),
 * which ends the process. The test's class is nested, so that the test command doesn't run it.
 */
final class OwnProcess {
    private OwnProcess() {
    }

    /**
     * Runs test method of testClass in a child java, as this one, on the card folder cardDir (the
     * property "card" there); asserts that the app ended the process. Returns what it printed.
     */
    static String assertAppCloses(Class<?> testClass, String method, File cardDir) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Dcard=" + cardDir);
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(OwnProcess.class.getName());
        command.add(testClass.getName());
        command.add(method);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        assertEquals(output, 0, process.exitValue());
        return output;
    }

    /** In the child: the card folder that the parent gave. */
    static File cardDir() {
        return new File(System.getProperty("card"));
    }

    /** In the child: prints "[exit] " and what state tells when the process ends. */
    static void onExit(Callable<Object> state) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                System.out.println("[exit] " + state.call());
            } catch (Exception e) {
                System.out.println("[exit] " + e);
            }
        }));
    }

    /** In the child: runs the test; when it returns, the app didn't close, and the run fails. */
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println("the app didn't close");
        Runtime.getRuntime().halt(1);
    }
}
