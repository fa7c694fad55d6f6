/*
 * Stand-in for com.aspose.words.License (Aspose.Words cannot be had): there is no Aspose product to license, so
 * every licence is refused with an exception (the caller catches it and goes on).
 */
package com.aspose.words;

import java.io.InputStream;

public class License {

    public License() {
    }

    /**
     * 总是拒绝 (抛出异常); 关闭传入的流
     */
    public void setLicense(InputStream stream) throws Exception {
        if (stream != null) {
            stream.close();
        }
        // Unlike Aspose.Words, which accepts a valid licence, this stub throws for every stream.
        throw new IllegalStateException("Aspose licence not applicable: Aspose.Words is replaced by LibreOffice");
    }
}
