/*
 * Builds WeChat share requests and sends them through the IWXAPI it is given. Both share methods
 * first try to download the image at imgUrl with getBitMBitmap. They then wrap the content in a
 * WXMediaMessage, fill in the title, description and thumbnail bytes, and send a
 * SendMessageToWX.Req whose transaction id is the current time. The image download is blocking
 * network I/O, so TPWXSharePlus calls these methods from a new Thread rather than the UI thread.
 */
package com.valbetor.plus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ShareUtil {

    /**
     * 微信分享，type 选择分享内容类型，judge 为分享场景
     */
    public static void WXShare(IWXAPI iwxapi, Context context, String url,
                               String title, String desr, String imgUrl,int type,int judge){
        // bm stays null when imgUrl is null or empty, or when getBitMBitmap returns null after a
        // failed download or decode. Later steps branch on that.
        Bitmap bm=null;
        if(imgUrl!=null&&!imgUrl.equals("")) {
            bm=getBitMBitmap(imgUrl);
        }
        WXMediaMessage mediaMessage = new WXMediaMessage();
        // type picks the media object. 1 is text taken from desr, 2 is an image from the
        // downloaded bitmap, and 3, 4 and 5 are music, video and web page, all taking url. Any
        // other value leaves mediaObject unset, and the request is still sent.
        switch (type){
            case 1://文本分享
                WXTextObject textObject=new WXTextObject();
                textObject.text=desr;
                mediaMessage.mediaObject=textObject;
                break;
            case 2://图片分享
                // An image share without a bitmap returns before sendReq. No request goes out, so
                // WeChat sends no response for it.
                if (bm == null) {
                    return;
                }
                WXImageObject imageObject=new WXImageObject(bm);
                mediaMessage.mediaObject=imageObject;
                break;
            case 3://音乐分享
                WXMusicObject musicObject=new WXMusicObject();
                musicObject.musicUrl=url;
                mediaMessage.mediaObject=musicObject;
                break;
            case 4://视频分享
                WXVideoObject videoObject=new WXVideoObject();
                videoObject.videoUrl=url;
                mediaMessage.mediaObject=videoObject;
                break;
            case 5://网页分享
                WXWebpageObject webpageObject=new WXWebpageObject();
                webpageObject.webpageUrl=url;
                mediaMessage.mediaObject=webpageObject;
                break;
            default:
                break;
        }

        // Empty strings count the same as null here, so the message keeps its default title and
        // description.
        if(title!=null&&!title.equals("")){
            mediaMessage.title=title;
        }
        if(desr!=null&&!desr.equals("")){
            mediaMessage.description=desr;
        }
        // With no bitmap the thumbnail is an empty array rather than null. For type 2 the same
        // bitmap serves as both the image and, converted by ImageUtil.bmpToByteArray, the
        // thumbnail.
        if (bm==null) {
            byte[] buf = new byte[0];
            mediaMessage.thumbData = buf;
        }else {
            mediaMessage.thumbData=ImageUtil.bmpToByteArray(bm, true);
        }

        SendMessageToWX.Req req=new SendMessageToWX.Req();
        // The transaction id is the millisecond clock as a decimal string, so two requests built
        // in the same millisecond share an id.
        req.transaction=String.valueOf(System.currentTimeMillis());
        req.message=mediaMessage;
        // judge is passed through unchanged as the WeChat scene. TPWXSharePlus defaults it to 0
        // when the script omits it.
        req.scene=judge;
        iwxapi.sendReq(req);
    }
    /**
     * 分享小程序到微信会话
     */
    public static void WXMinniProgramShare(IWXAPI iwxapi, Context context,
                                           String url, String userName,String path,
                                           String title, String desr, String imgUrl, int type) {
        Bitmap bm=null;
        if(imgUrl!=null&&!imgUrl.equals("")) {
             bm=getBitMBitmap(imgUrl);
        }
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        // When url is null or empty, path doubles as webpageUrl. If both are missing, webpageUrl
        // is null.
        if(url!=null&&!url.equals("")){
            miniProgramObj.webpageUrl=url;
        }else{
            miniProgramObj.webpageUrl=path;
        }
        // type is the mini-program type as sent by the script, defaulting to 0 in TPWXSharePlus.
        miniProgramObj.miniprogramType=type;
        miniProgramObj.userName=userName; // 小程序原始id
        // 小程序页面路径
        miniProgramObj.path=path;

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        if(title!=null&&!title.equals("")){
            msg.title =title;
        }
        if(desr!=null&&!desr.equals("")){
            msg.description =desr;
        }
        if(bm==null){
            byte[] buf = new byte[0];
            msg.thumbData =buf;
        }else {
            msg.thumbData =ImageUtil.bmpToByteArray(bm, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction =String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // The scene is fixed to a chat session here, unlike WXShare, where the caller chooses it.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }

    /**
     * 由网址生成bitmap
     */
    public static  Bitmap getBitMBitmap(String urlpath) {
        // Opens the URL, decodes the response stream with BitmapFactory and returns the bitmap. It
        // returns null when an IOException occurs, including a malformed URL, or when the stream
        // can't be decoded as an image. The call blocks for the whole download.
        Bitmap map = null;
        InputStream in = null;
            try {
                URL url = new URL(urlpath);
                URLConnection conn = url.openConnection();
                conn.connect();
                in = conn.getInputStream();
                map = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not decoding succeeded. A failure to close is
                // only printed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        return map;
    }
}
