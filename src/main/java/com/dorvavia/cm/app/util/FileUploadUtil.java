/*
 * Builds the localized "file too large" upload error message, either with no arguments or with the
 * uploaded size and the maximum size as its two arguments. formatHumanReadableFileSize turns each
 * byte count into text such as "2KB" or "1.50MB", with MB as the largest unit.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.util.LocaleUtil;

public class FileUploadUtil
{
    public String formatFileUploadMaxFileSizeErrorMessage(
            OrchidContext oc, long uploadedFileLength, long maxFileSize)
    {
        return LocaleUtil.format(
                "cm.field.FileUpload.FileTooLarge",
                new Object[] { formatHumanReadableFileSize(uploadedFileLength),
                        formatHumanReadableFileSize(maxFileSize), },
                oc.getLocale(), oc.getMessageBundle());
    }

    public String formatFileUploadMaxFileSizeErrorMessage(OrchidContext oc)
    {
        return LocaleUtil.format("cm.field.FileUpload.FileTooLarge", new Object[] {},
                oc.getLocale(), oc.getMessageBundle());
    }

    private String formatHumanReadableFileSize(long fileSize)
    {
        long uploadedSize = fileSize;
        String postfix = "B";
        // Sizes are held in hundredths so that integer division keeps two decimals; for example,
        // 1536 bytes becomes 153600, which reaches 100 * 1024, so it is divided by 1024 to 150 and
        // shown as KB.
        uploadedSize *= 100;

        if (uploadedSize >= 100 * 1024)
        {
            uploadedSize /= 1024;
            postfix = "KB";
        }

        if (uploadedSize >= 100 * 1024)
        {
            uploadedSize /= 1024;
            postfix = "MB";
        }

        // Whole units print without decimals; for example, 2048 bytes becomes 200 hundredths of a
        // KB and prints as "2KB", while 150 prints as "1.50KB".
        if (uploadedSize % 100 == 0)
        {
            return String.format("%d%s", uploadedSize / 100, postfix);
        }
        else
        {
            return String.format("%.2f%s", uploadedSize / 100.0, postfix);
        }
    }
}
