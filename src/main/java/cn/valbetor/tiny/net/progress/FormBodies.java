/*
 * Builds a multipart form body: each add call appends one part to a shared MultipartBody.Builder
 * and returns the same FormBuilder for chaining, then build sets the form type and produces the
 * body.
 */
package cn.valbetor.tiny.net.progress;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FormBodies {
    public static class FormBuilder {

        MultipartBody.Builder builder = new MultipartBody.Builder();

        /**
         * 添加string类型参数
         */
        public FormBuilder addTextPart(String key, String value) {
            builder.addFormDataPart(key, value);
            return this;
        }

        /**
         * 添加文件
         */
        public FormBuilder addFilePart(String fileType, String key, File file) {
            // fileType is parsed as the part's media type, and the file's own name becomes the
            // part's filename.
            RequestBody body = RequestBody.create(MediaType.parse(fileType), file);
            builder.addFormDataPart(key, file.getName(), body);
            return this;
        }

        /**
         * 返回装填好的 MultipartBody
         */
        public MultipartBody build() {
            builder.setType(MultipartBody.FORM);
            return builder.build();
        }
    }
}
