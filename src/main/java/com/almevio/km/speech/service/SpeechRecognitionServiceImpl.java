/*
 * Implements the speech service by delegation. Recognition and synthesis calls go to a
 * BaiduYunUtil instance or to static IflytekUtil methods, and record queries go to the injected
 * SpeechRecognitionDao, which getDao exposes to the AbstractBaseService base.
 */
package com.almevio.km.speech.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.speech.dao.SpeechRecognitionDao;
import com.almevio.km.speech.model.IflyTek;
import com.almevio.km.speech.util.AudioUtils;
import com.almevio.km.speech.util.BaiduYunUtil;
import com.almevio.km.speech.util.IflytekUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpeechRecognitionServiceImpl extends AbstractBaseService implements SpeechRecognitionService  {

    @Autowired
    private SpeechRecognitionDao dao;

    @Override
    public SpeechRecognitionDao getDao() {
        return dao;
    }

    @Override
    public String textToMp3ByBaiDuYun(String text, String savePath) throws Exception {
        // A new BaiduYunUtil is built per call, but its AipSpeech client is static, so every
        // instance shares one client and its timeout settings.
        BaiduYunUtil baiduYun = new BaiduYunUtil();
        return baiduYun.textToMp3(text,savePath);
    }

    @Override
    public String speechToTextByIFLYTEK(String filePath) throws Exception {
        return IflytekUtil.speechToText(filePath);
    }

    @Override
    public String textToWavByIFLYTEK(String text, String speechType, String speed, String volume, String fromType,String savePath) throws Exception {
        // All tuning values are passed on as strings unchanged, and the returned string is
        // whatever IflytekUtil reports.
        return  IflytekUtil.textToSpeechWav(text,speechType,speed,volume,fromType,savePath);
    }

    @Override
    public String speechToTextByBaidDuYun(String mp3FilePath, String pcmFilePath) throws Exception {
        // 将mp3格式转换为pcm格式, 识别接口使用pcm格式
        AudioUtils.getInstance().convertMP32Pcm(mp3FilePath, pcmFilePath);
        // The PCM file written above stays at pcmFilePath after recognition. The recognizer reads
        // it as 16 kHz PCM, so the conversion must finish before this call.
        BaiduYunUtil baiduYun = new BaiduYunUtil();
        return baiduYun.speechToText(pcmFilePath);
    }

    @Override
    public DataPackage<IflyTek> queryByUserId(String userid, int page, int rows) throws Exception {
        // Paging arguments pass through untouched, so their meaning and range are set by the DAO.
        return getDao().queryByUserId(userid,page,rows);
    }

    @Override
    public IflyTek getByFileNameAndSizeAndUserId(String fileName,long size,String userId) throws Exception{
        return getDao().getByFileNameAndSizeAndUserId(fileName,size,userId);
    }
}
