/*
 * An Ant task that collects the outputDir, extension and encoding attributes through setters and
 * gathers files from nested filesets into one list. execute passes all the collected files to a
 * single extractor in one call, so identifiers must be unique across every fileset. Extraction
 * errors become BuildExceptions that carry only their text, and I/O errors are wrapped whole.
 */
package com.carrotsearch.ant.snippets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Ant task extracting snippets from a set of files.
 */
public class SnippetExtractorTask extends Task
{
    private File outputDir;
    private String extension;
    /**
     * This default stays in effect when setEncoding is given an unsupported name.
     */
    private String encoding = "UTF-8";
    private List<File> files = new ArrayList<File>();

    public void execute() throws BuildException
    {
        SnippetExtractor extractor = 
            new SnippetExtractor(outputDir, extension, encoding);

        try {
            extractor.process(files);
        } catch ( SnippetExtractorException e ) {
            // The message already includes the file and line, so only the text is passed on.
            throw new BuildException( e.getMessage() );
        } catch ( IOException e ) {
            throw new BuildException( e );
        }
    }

    public void setOutputDir(File outputDir)
    {
        this.outputDir = outputDir;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public void setEncoding(String encoding)
    {
        if (Charset.isSupported(encoding)) {
            this.encoding = encoding;
        } else {
            log("Encoding '" + encoding + "' is not supported, using '" + this.encoding + "'", Project.MSG_WARN );
        }
    }

    public void addConfiguredFileset(FileSet fs)
    {
        // Each resource is cast to FileResource and its file appended, so several filesets add to
        // the same list in iteration order.
        for (Iterator<?> i = fs.iterator(); i.hasNext();)
        {
            FileResource file = (FileResource) i.next();
            files.add(file.getFile());
        }
    }
}
