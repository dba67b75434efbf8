/*
 * Runs the snippet extractor task end to end inside a real Ant project and checks the files it
 * writes. Each test first lays out input files in a JUnit temporary folder with write. It then
 * calls run, which generates a build.xml that declares the task and executes its target. Results
 * are inspected with read and outputNames, and failures with assertFails, which expects a
 * BuildException with an exact message. Warnings from the Ant logger collect in the log buffer,
 * which JUnit 4 recreates for each test instance.
 */
package com.carrotsearch.ant.snippets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task in Ant as a user's build does: a build file declares it with taskdef and a target
 * runs it over files in a temporary folder.
 */
public class SnippetExtractorTaskTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Receives both output and error streams of the Ant logger, so tests can search it for warning
     * text.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Test
    public void extractsSnippetsFromFilesets() throws IOException
    {
        // The expected outputs show that a leading '*' or '//' prefix is stripped, together with
        // the whitespace before it, while the space after it stays: '    // int x;' becomes ' int
        // x;'.
        write("src/A.java", "/**\n * [[[start:doc]]]\n * first\n *   second\n * [[[end:doc]]]\n */\n"
            + "outside\n    // [[[start:code]]]\n    // int x;\n    // [[[end:code]]]\n", "UTF-8");
        // These markers carry no comment prefix, so the snippet lines are expected back unchanged,
        // including '  // commented'.
        write("other/B.txt", "[[[start:mixed]]]\n  // commented\nnot commented\n[[[end:mixed]]]\n", "UTF-8");

        // Snippets from both filesets land in one output folder, and the nested folder
        // 'out/nested' must be created by the task.
        run("outputDir='out/nested' extension='txt'",
            "<fileset dir='src'/><fileset dir='other'/>");

        // outputNames sorts the names, so this order does not depend on the order in which files
        // were processed.
        assertArrayEquals(new String [] {"code.txt", "doc.txt", "mixed.txt"}, outputNames("out/nested"));
        assertEquals(" first\n   second\n", read("out/nested/doc.txt", "UTF-8"));
        assertEquals(" int x;\n", read("out/nested/code.txt", "UTF-8"));
        assertEquals("  // commented\nnot commented\n", read("out/nested/mixed.txt", "UTF-8"));
    }

    @Test
    public void namesFilesWithoutDotWhenNoExtension() throws IOException
    {
        write("src/a.txt", "[[[start:plain]]]\ntext\n[[[end:plain]]]\n", "UTF-8");

        // With no extension attribute, each output file is named by the snippet name alone, for
        // example 'plain'.
        run("outputDir='out'", "<fileset dir='src'/>");

        assertArrayEquals(new String [] {"plain"}, outputNames("out"));
        assertEquals("text\n", read("out/plain", "UTF-8"));
    }

    @Test
    public void readsAndWritesInGivenEncoding() throws IOException
    {
        // In ISO-8859-1 the accented character is one byte, so the content only matches if the
        // task reads and writes in that encoding.
        write("src/a.txt", "[[[start:e]]]\ncaf\u00e9\n[[[end:e]]]\n", "ISO-8859-1");

        run("outputDir='out' encoding='ISO-8859-1'", "<fileset dir='src'/>");

        assertEquals("caf\u00e9\n", read("out/e", "ISO-8859-1"));
    }

    @Test
    public void unsupportedEncodingWarnsAndKeepsPrevious() throws IOException
    {
        write("src/a.txt", "[[[start:e]]]\ncaf\u00e9\n[[[end:e]]]\n", "UTF-8");

        run("outputDir='out' encoding='no-such-encoding'", "<fileset dir='src'/>");

        // The log only holds warnings and errors, and the expected message names UTF-8 as the
        // encoding kept.
        assertTrue(log.toString(), log.toString().contains(
            "Encoding 'no-such-encoding' is not supported, using 'UTF-8'"));
        assertEquals("caf\u00e9\n", read("out/e", "UTF-8"));
    }

    @Test
    public void markerMistakesFailWithFileAndLine() throws IOException
    {
        // Each mistake is on line 2; for a missing end that is the start marker's line.
        String [][] cases = {
            {"[[[start:a]]]\n[[[start:b]]]\n", "Previous snippet 'a' must end before a new one starts"},
            {"[[[start:a]]]\n[[[end:b]]]\n", "Expecting end marker for snippet 'a', found for snippet 'b'"},
            {"x\n[[[end:a]]]\n", "No start marker for snippet 'a'"},
            {"x\n[[[start:a]]]\ny\n", "No end marker for snippet 'a'"},
        };
        for (int i = 0; i < cases.length; i++)
        {
            // Each case gets its own input folder and output folder, so snippet names and outputs
            // from earlier cases cannot collide.
            File input = write("bad" + i + "/a.txt", cases[i][0], "UTF-8");
            // Expected messages take the form 'text (path:line)'.
            assertFails(cases[i][1] + " (" + input.getPath() + ":2)",
                "outputDir='out" + i + "'", "<fileset dir='bad" + i + "'/>");
        }

        File first = write("dup1/a.txt", "[[[start:a]]]\n[[[end:a]]]\n", "UTF-8");
        File second = write("dup2/b.txt", "\n[[[start:a]]]\n[[[end:a]]]\n", "UTF-8");
        assertFails("Snippet 'a' already defined in file '" + first.getPath() + "' (" + second.getPath() + ":2)",
            "outputDir='out'", "<fileset dir='dup1'/><fileset dir='dup2'/>");

        // An empty regular file takes the place where the output folder should be.
        write("file", "", "UTF-8");
        assertFails(SnippetExtractorMessage.OUTPUT_DIR_IS_A_REGULAR_FILE.getMessage(),
            "outputDir='file'", "<fileset dir='dup1'/>");
    }

    private void assertFails(String message, String attributes, String filesets) throws IOException
    {
        try {
            run(attributes, filesets);
            // fail throws AssertionError rather than BuildException, so a run that does not fail
            // escapes the catch.
            fail("Expected: " + message);
        } catch (BuildException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Writes a build file whose target runs the task with these attributes and nested filesets,
     * and executes that target.
     */
    private void run(String attributes, String filesets) throws IOException
    {
        // Attributes and filesets are spliced in verbatim, in single-quoted XML, and taskdef loads
        // the task class from the test classpath.
        File buildFile = write("build.xml", "<project default='run'>"
            + "<taskdef name='snippets' classname='com.carrotsearch.ant.snippets.SnippetExtractorTask'/>"
            + "<target name='run'><snippets " + attributes + ">" + filesets + "</snippets></target>"
            + "</project>", "UTF-8");

        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_WARN);
        // Autoflush makes logged text visible through log.toString right after the run.
        PrintStream out = new PrintStream(log, true);
        logger.setOutputPrintStream(out);
        logger.setErrorPrintStream(out);
        project.addBuildListener(logger);
        project.init();
        // Maven's "basedir" system property would win over the build file's folder.
        project.setBasedir(tmp.getRoot().getPath());
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget("run");
    }

    private File write(String path, String content, String encoding) throws IOException
    {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        // Files.write replaces an existing file, so each run overwrites the previous build.xml.
        Files.write(file.toPath(), content.getBytes(Charset.forName(encoding)));
        return file;
    }

    private String read(String path, String encoding) throws IOException
    {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), Charset.forName(encoding));
    }

    private String [] outputNames(String dir)
    {
        String [] names = new File(tmp.getRoot(), dir).list();
        // File.list gives no fixed order, so sorting makes the array comparison stable.
        Arrays.sort(names);
        return names;
    }
}
