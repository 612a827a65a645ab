/*
 * Expands <include .../> elements in template text. It loads the file named in an attribute whose
 * name ends in "url" and splices that file's text in place of the element. replace alternates
 * checkInclude and doReplace until no "<include" is left, so includes inside loaded text are
 * expanded too. checkInclude sets the shared chars and pos that getChar, attrName and attrValue
 * advance. The base url picks the source: if it contains "http:" or "https:" the file is fetched
 * over HTTP, otherwise it is read from the app's assets.
 */
package cn.valbetor.tiny.tml.parser;

import android.content.Context;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClientConfig;
import cn.valbetor.tiny.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 把template中的include元素替换成他所指向的文本
 */
public class IncludeReplacer{
    public static final char EOF = 0xFFFF;
    public static int lineCount = 1;
    List<Include> list = new ArrayList<Include>();
    private Reader reader;
    private boolean isEnd = false;
    private int pos = 0;
    private boolean comment = false;
    private char[] chars;
    private String url = null;
    private Context context;

    public IncludeReplacer(String contents, Context context, String url) throws Exception {
        this.context = context;
        this.url = url;
        // Entities are decoded only here, once, so text spliced in later is left as loaded.
        contents = contents.replaceAll("&amp;", "&").replaceAll("&apos;", "\"").replaceAll("&gt;", ">");
        chars = contents.toCharArray();

    }

    public String replace() throws Exception {
        String str = new String(chars);
        // Each pass expands one include element and rescans from the start. A failed load gives an
        // empty string, so the element is still removed.
        while (checkInclude(str)) {
            str = doReplace();
        }
        return str;
    }

    /**
     * Puts pos on the '<' of the first "<include" and reloads chars from the current text, so that
     * doReplace starts reading there.
     */
    private boolean checkInclude(String contents) {
        int i = contents.indexOf("<include");
        boolean ret = (i != -1);
        pos = i;
        chars = contents.toCharArray();
        return ret;
    }

    private String doReplace() throws Exception {
        Include inc = new Include();
        char nc;
        inc.setStart(pos);
        while (true) {
            nc = getChar();
            if (nc == EOF) {
                throw new Exception("include element is not closed with '/>'");
            }
            if (nc == '/') {
                nc = getChar();
                if (nc == '>') {

                    // pos is now just past the '>', so start..end covers the whole element text.
                    inc.setEnd(pos);

                    String contents = new String(chars);
                    String inclStr = contents.substring(inc.getStart(), inc.getEnd());
                    String url = inc.getUrl();

                    String newcontent = "";
                    if (!(this.url.contains("http:") || this.url.contains("https:"))) {
                        if (url.indexOf("file:///") < 0) {
                            url = "file:///" + url;
                        }
                        String fileName = url.replace("///", "//" + this.url + "/");
                        URI inUrl;
                        inUrl = new URI(fileName);
                        newcontent = executeFile(inUrl);
                    } else {
                        TinyLog.e("TAG", "doReplace: " + this.url);
                        String name = new URI(url).getPath();
                        if (!name.startsWith("/")) {
                            name = "/" + name;
                        }
                        String fileName = this.url + name;
                        newcontent = requesetFile(new URL(fileName));

                    }

                    if (newcontent == null) {
                        newcontent = "";
                    }
                    // String.replace swaps every occurrence of this exact element text, so
                    // identical includes are all expanded in one pass.
                    newcontent = contents.replace(inclStr, newcontent);
                    return newcontent;
                }
                continue;
            }

            if (nc == ' ') {
                attrName(pos, inc);
            }

        }
    }

    /**
     * Returns the body, or null on a non-200 response or an IOException. The connect timeout is 5
     * seconds, and the bytes become a String in the platform default charset.
     */
    public String requesetFile(final URL url){
        HttpURLConnection conn = null;
        ByteArrayOutputStream ds = null;
        InputStream in = null;
        String content = null;

        try {
            //使用URL对象获取HttpURLConnection对象

            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(5000);//设置请求的超时时间   
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {//返回码为200时
                //获取实体对象   
                in = conn.getInputStream();
                ds = new ByteArrayOutputStream();
                int c = -1;
                while ((c = in.read()) != -1) {
                    ds.write(c);
                }
                content = new String(ds.toString());
                ds.close();
            } else {
                TinyLog.i("TAG_GET", "Get方式请求失败");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if( ds!= null )
                {
                    ds.close();
                }
                if( in != null )
                {
                    in.close();
                }
                if( conn != null )
                {
                    conn.disconnect();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * The name is not trimmed, so only names whose last chars are exactly "url" have their value
     * read. On '>' or "/>" the chars go back, so that doReplace finds the element end.
     */
    private void attrName(long position, Include inc) throws Exception {
        StringBuilder sb = new StringBuilder();
        char c;
        while (true) {
            c = getChar();
            if (EOF == c) {                //markup data end
                break;
            } else if ('=' == c) {                    //read attr name
                String name = sb.toString();
                if (name.endsWith("url")) {
                    attrValue(position, inc);
                }
                break;
            } else if ('>' == c) {
                ungetChar();
                break;
            } else if ('/' == c) {
                c = getChar();
                if ('>' == c) {
                    ungetChar();
                    ungetChar();
                    break;
                }
            } else {
                sb.append(c);
            }

        } // end while
    }

    /**
     * Blanks before the opening double quote are dropped, and the closing quote ends the value. No
     * entities are decoded here.
     */
    private void attrValue(long position, Include inc) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean begin = true;
        char c;

        while (true) {

            c = getChar();

            if (EOF == c) {
                break;
            } else if (' ' == c) {
                if (!begin) {
                    sb.append(c);
                }
                continue;
            } else if ('"' != c) {
                sb.append(c);
                continue;
            } else if (begin) {
                begin = false;
            } else {
                break;
            }

        }
        inc.setUrl(sb.toString());
    }

    /**
     * Returns EOF past the end but still advances pos, so doReplace's EOF check reports an element
     * left open.
     */
    private char getChar() throws Exception {
        char c = EOF;

        if (pos >= 0 && pos < chars.length) {
            c = chars[pos];
        }
        pos++;

        return c;
    }

    private void ungetChar() throws Exception {
        ungetChar(1);
    }

    private void ungetChar(int num) throws Exception {
        if ((pos - num) <= 0) {
            pos = 0;
        } else {
            pos -= num;
        }
    }

    private String executeFile(URI in) {
        String fullQuery = in.getAuthority() != null ? in.getAuthority() + in.getRawPath() : in.getRawPath();
        if (fullQuery.startsWith("/")) {
            fullQuery = fullQuery.substring(1);
        }
        // The extension follows the last '.' of the file part. For png and jpg, the configured resource suffix
        // goes before the extension, e.g. logo.png with suffix S opens logoS.png.
        int dot = fullQuery.lastIndexOf('.');
        boolean hasExt = dot > fullQuery.lastIndexOf('/');
        String fileName = hasExt ? fullQuery.substring(0, dot) : fullQuery;
        String houzuiName = hasExt ? fullQuery.substring(dot + 1) : "";
        if (houzuiName.equals("png") || houzuiName.equals("jpg")) {
            fileName = fileName + NetClientConfig.getInstance().getResStuff() + "." + houzuiName;
        } else {
            fileName = fullQuery;
        }

        try{
            // Reads the whole asset as UTF-8. An empty file, a missing asset or a read error gives
            // null.
            byte[] input_bytes = ByteUtil.bufferedInputStreamToBytes(new BufferedInputStream(context.getResources().getAssets().open(fileName)));
            if (!ByteUtil.isEmpty(input_bytes)) {
                String test = new String(input_bytes, "utf-8");
                return test;
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
