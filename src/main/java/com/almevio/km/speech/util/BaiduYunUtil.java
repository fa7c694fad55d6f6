/*
 * Wraps one static AipSpeech client for speech recognition and synthesis, along with file helpers
 * built around it. A static initializer reads app_id, api_key and secret_key from the baiduYun
 * properties and builds the client once; if that fails, the trace is printed and client stays
 * null. speechToText sends a 16 kHz PCM file and returns the recognized text, and textToMp3 writes
 * one synthesized clip and reports "true" or "false". textSpiltMp3Path cuts long text into
 * 1024-character chunks and synthesizes each into the temp directory, allMp3Path joins those files
 * into one, and split cuts a large file into numbered .pcm pieces.
 */
package com.almevio.km.speech.util;

import cn.myapps.common.util.PropertyUtil;

import com.baidu.aip.speech.AipSpeech;
import com.baidu.aip.speech.TtsResponse;
import com.baidu.aip.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：BaiduYunUtil
 * 类描述：百度yun语音识别工具类
 */

public class BaiduYunUtil {
    public static String fromType = "baiduYun";
    /**
     * Comes from java.io.tmpdir. The chunk MP3s from textSpiltMp3Path are written here, and
     * nothing in this class deletes them.
     */
    private static String contextPath = System.getProperty("java.io.tmpdir");
    //设置APPID/AK/SK
    public static String APP_ID ;
    public static String API_KEY ;
    public static String SECRET_KEY ;
    private static Properties props = new Properties();
    /**
     * Shared by every instance and every call, so the timeout setters in textToMp3 change it for
     * all callers.
     */
    static AipSpeech client = null;

    static{
        try {
            props = PropertyUtil.getProp("baiduYun");

            APP_ID = props.getProperty("app_id");
            API_KEY = props.getProperty("api_key");
            SECRET_KEY = props.getProperty("secret_key");
            // 设置Log4j配置文件地址
            System.setProperty("aip.log4j.conf", "/");
            // 初始化一个AipSpeech
            client = new AipSpeech(APP_ID, API_KEY, SECRET_KEY);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 语音转文本
     *
     * @param filePath
     * @return
     */
    public String speechToText(String filePath) {
        // Points the SDK log configuration at log4j2.properties before each recognition call,
        // replacing the "/" set in the static block.
        System.setProperty("aip.log4j.conf", "log4j2.properties");
        // Format "pcm" and rate 16000 tell the service how to read the file, so the file must
        // already be 16 kHz PCM; the service layer converts MP3 for this.
        JSONObject res = client.asr(filePath, "pcm", 16000, null);
        try {
            // Text is returned only when err_no equals the integer 0. Otherwise the whole response
            // is printed, indented by 2, and "" is returned.
            if (res.get("err_no").equals(0)){
                Object object = res.get("result");
                System.out.println(object.toString());
                // result is a JSON array whose string form, such as ["hello"], loses its leading
                // [" and trailing "] here, giving hello.
                return object.toString().substring(2,object.toString().length()-2);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String json = null;
        try {
            json = res.toString(2);
            System.out.println(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 文字合成语音
     * *
     * @param text
     * @return
     */
    public String textToMp3(String text,String savePath) {
        String result = "false";
        // Sets a 2-second connect timeout and a 60-second read timeout on the shared client on
        // every call.
        client.setConnectionTimeoutInMillis(2000);
        client.setSocketTimeoutInMillis(60000);
        // 调用接口
        TtsResponse res = client.synthesis(text, "zh", 1, null);
        byte[] data = res.getData();
        res.getResult();
        // Audio is written only when getData returned bytes. A null body or a failed write both
        // give "false".
        if (data != null) {
            try {
                Util.writeBytesToFileSystem(data, savePath);
                result = "true";
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                result = "false";
                return result;
            }
        }
        return result;
    }

    /**
     * 将文字切割后合成MP3, 返回MP3的存放路径
     * @param text
     * @return
     * @throws Exception
     */
    public List<String> textSpiltMp3Path(String text) throws  Exception{
        String isSynthesis = "";
        List<String> spiltArray = new ArrayList<String>();//装载切割的字符串数组
        List<String> spiltArrayPath = new ArrayList<String>();//装载切割mp3的存放地址
        int number = 1024; //设置文字长度个数
        // block is the number of full chunks plus one. For example, 2500 characters give 3 chunks
        // (0–1024, 1024–2048, 2048–2500), and exactly 2048 characters also give 3, with an empty
        // third chunk.
        int block = text.length() / number + 1;

        for (int i=0;i<block;i++){
            int begin = i * number;
            int end = (i+1) * number;
            String spiltText = "";
            // The last chunk is cut at text.length() so that substring never runs past the end.
            if (end < text.length()){
                spiltText = text.substring(begin,end);
            }else {
                spiltText = text.substring(begin,text.length());
            }
            spiltArray.add(spiltText);
            System.out.println(spiltText);
        }
        for (String textTemp:spiltArray){
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("hhmmss");
            StringBuffer fileNamePath = new StringBuffer();
            // The name joins the temp dir, the hhmmss time, a random UUID and .mp3; the UUID keeps
            // names apart when chunks fall in the same second.
            fileNamePath.append(contextPath).append(File.separator).append(sdf.format(date)).append(UUID.randomUUID()).append(".mp3");
            isSynthesis = textToMp3(textTemp,fileNamePath.toString());
            System.out.println(isSynthesis);
            // Only chunks that synthesized are kept, so the list can be shorter than the number of
            // chunks, but it keeps their order.
            if (isSynthesis.equals("true")){
                spiltArrayPath.add(fileNamePath.toString());
            }
            System.out.println(isSynthesis);
        }
        return spiltArrayPath;
    }

    /**
     * 合并mp3文件
     *
     * @return
     */
    public String allMp3Path(List<String> textSpiltMp3Path, String savePath) throws  IOException{
        // Opens one stream per file, in list order; SequenceInputStream reads them back to back,
        // so the output is the byte concatenation of the parts.
        Vector<FileInputStream> vector = new Vector<>();

        for (String pcmPath : textSpiltMp3Path) {
            File file = new File(pcmPath);
            vector.add(new FileInputStream(file));
        }
        Enumeration<FileInputStream> e = vector.elements();

        //合并流
        SequenceInputStream in1 = new SequenceInputStream(e);
        //判断文件夹是否存在，不存在则创建
        String folderPath = savePath.substring(0, savePath.lastIndexOf(File.separator));
        File folder = new File(folderPath);
        if(!folder.exists()){
            folder.mkdirs();
        }

        // Any existing content at savePath is overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(savePath);
        byte[] buf = new byte[1024];
        int length = 0;
        while ((length = in1.read(buf)) != -1) {
            fileOutputStream.write(buf, 0, length);
        }
        fileOutputStream.close();
        // Closing the sequence also closes each input stream it still holds.
        in1.close();

       return savePath;
    }


    /**
     * 大文件切割转换为小文件
     *
     * @param src
     *            源文件
     * @param splitCount
     *            要分成多少个文件
     * @param dest
     *            小文件目标存放路径
     * @return
     */
    public List split(String src, int splitCount, String dest) {
        List<String> paths = new ArrayList<String>();
        if ("".equals(src) || src == null || splitCount == 0 || "".equals(dest) || dest == null) {
            System.out.println("分割失败");
        }

        File srcFile = new File(src);
        // 待分割文件的字节数
        long srcSize = srcFile.length();
        // 按照给定的分割份数计算每份大小
        long destSize = srcSize / splitCount;
        // 计算实际能分割的份数，向大的方向取整
        int number = (int) (srcSize / destSize);
        // 如果整除的话，份数不加1否则加1
        number = srcSize % destSize == 0 ? number : number + 1;
        if (srcSize % destSize < 1024 && srcSize % destSize > 0) {
            number -= 1;// 余数小于1k的话就不生成小文件了
        }

        // 最后的切割操作
        InputStream in = null;
        BufferedInputStream bis = null;
        OutputStream out = null;
        BufferedOutputStream bos = null;
        byte[] bytes = new byte[512];
        int len = -1;
        String destName = "";

        try {

            in = new FileInputStream(srcFile);
            bis = new BufferedInputStream(in);

            for (int i = 0; i < number; i++) {
                // Pieces are named 0.pcm, 1.pcm and so on in dest, replacing files of the same
                // name.
                destName = dest + File.separator + i + ".pcm";
                paths.add(destName); //设置分割地址
                out = new FileOutputStream(destName);
                bos = new BufferedOutputStream(out);
                int count = 0;
                // Copies 512-byte reads until the piece reaches destSize, so a piece can run up to
                // one buffer past it. In the 10000-byte example with full reads, the first two
                // pieces get 3584 bytes each and the third reads the last 2832 bytes to end of
                // file.
                while ((len = bis.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                    count += len;
                    if (count >= destSize) {
                        break;
                    }
                }
                bos.flush();
                bos.close();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The buffered stream is closed first, and the raw stream is closed after it in
                // case the buffer was never built.
                if (bis != null) {
                    bis.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return paths;
    }

}
