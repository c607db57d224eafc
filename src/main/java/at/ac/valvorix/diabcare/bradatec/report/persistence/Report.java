/*
 * Immutable report model built through Report.Builder. The builder trims the subject, content type
 * and body, and the private constructor then runs the body through StringUtils.decompress and
 * trims the result again. isShort and getSummary treat the stored body as HTML and render it to
 * plain text before they measure it or take its first line. toString leaves out the id, body and
 * content type.
 */
package at.ac.valvorix.diabcare.bradatec.report.persistence;

import android.os.Build;
import android.text.Html;

import app.cache.report.Reports;

import at.ac.valvorix.commons.droid.util.StringUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Report
{

    private static final Logger LOGGER = LoggerFactory.getLogger(Report.class);

    private final long id;
    private final String remoteId;
    private final String subject;
    private final Date created;
    private final Reports.ReportStatus status;
    private final String body;
    private final String contentType;


    public String getBody()
    {
        return body;
    }

    public Date getCreated()
    {
        return created;
    }

    public String getRemoteId()
    {
        return remoteId;
    }

    public Reports.ReportStatus getStatus()
    {
        return status;
    }

    public String getSubject()
    {
        return subject;
    }

    public boolean isShort()
    {
        // A report is not short if it contains 40 or more lines or 400 or more characters
        // (line counting approximated by halving the number of line-separated parts)

        String shorterBody;

        // Html.fromHtml(String, int) is only available from SDK 24 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            shorterBody = Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString();
        else
            shorterBody = Html.fromHtml(body).toString();

        // Integer division halves the part count. Example: rendered text splitting into 81 parts
        // gives 81 / 2 = 40 lines, which already fails the lines < 40 test.
        int lines = shorterBody.split(System.lineSeparator()).length / 2;

        // Both limits must hold. Example: 3 lines with 450 characters is not short, and neither is
        // 45 lines with 300 characters.
        boolean isShort = (lines < 40) && (shorterBody.length() < 400);

        LOGGER.debug("Report.isShort: {}", isShort);

        return isShort;
    }

    @Override
    public String toString()
    {
        return "Report{" +
                "remoteId='" + remoteId + '\'' +
                ", subject='" + subject + '\'' +

                ", created=" + created +
                ", status=" + status +
                '}';
    }

    private Report(long id,
           String remoteId,
           String subject,
           Date created,
           Reports.ReportStatus status,
           String body,
           String contentType)
    {
        super();
        this.id = id;
        this.remoteId = remoteId;
        this.subject = subject;
        this.status = status;
        this.created = created;
        // The body set on the builder is already trimmed; trimming again after decompression also
        // removes whitespace that the decompressed text adds.
        this.body = StringUtils.decompress(body).trim();
        this.contentType = contentType;
    }




    /**
     * Renders the body from HTML to text, takes its first line, and shortens that line to length
     * characters with an ellipsis appended when it is longer. An empty rendering returns "".
     * Example: length 10 and a first line of 25 characters give the first 10 characters followed
     * by the ellipsis.
     */
    public String getSummary(final int length)
    {
        String text = Html.fromHtml(getBody()).toString();
        String label = "";

        if (!text.isEmpty())
        {
            // Look at the first line of the body
            String lines[] = text.split(System.getProperty("line.separator"));
            if (lines[0].length() > length)
                label = lines[0].substring(0, length) + Html.fromHtml("&#8230;");
            else
                label = lines[0];
        }

        return label;
    }

    /**
     * Collects the report fields before build. setContentType, setSubject and setBody call trim on
     * their argument, so they need a non-null value; the other setters store their value as given.
     * Any field never set reaches the Report as null.
     */
    public static class Builder
    {
        /**
         * Uses Report.class, so builder messages are logged under the same logger name as Report
         * itself.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger(Report.class);

        private final long id;

        private String remoteId;
        private String subject;
        private String body;
        private String contentType;
        private Date created = null;

        private Reports.ReportStatus status;


        public Builder(long id)
        {
            super();
            this.id = id;
        }

        public Builder setStatus(Reports.ReportStatus status)
        {
            this.status = status;
            return this;
        }

        public Builder setContentType(String contentType)
        {
            this.contentType = contentType.trim();
            return this;
        }

        public Builder setRemoteId(String remoteId)
        {
            this.remoteId = remoteId;
            return this;
        }

        public Builder setSubject(String subject)
        {
            this.subject = subject.trim();
            return this;
        }

        public Builder setCreated(Date date)
        {
            this.created = date;
            return this;
        }

        public Builder setBody(String body)
        {
            this.body = body.trim();
            return this;
        }

        public Report build()
        {
            Report report = new Report(
                    this.id,
                    this.remoteId,
                    this.subject,
                    this.created,
                    this.status,
                    this.body,
                    this.contentType);

            LOGGER.debug("Created {}", report);
            return report;
        }
    }



}
