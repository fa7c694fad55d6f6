/*
 * Declares the speech operations of the service layer, which are speech-to-text and text-to-audio
 * through two providers plus per-user paging and lookup of IflyTek records, on top of the generic
 * IService contract typed to IflyTek.
 */
package com.almevio.km.speech.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.speech.model.IflyTek;

/**
 *
 * 类名称：SpeechRecognitionService
 *
 */
public interface SpeechRecognitionService extends IService<IflyTek>{
    public String speechToTextByBaidDuYun(String mp3FilePath,String pcmFilePath) throws Exception;
    public String textToMp3ByBaiDuYun(String text,String savePath)throws Exception;
    public String speechToTextByIFLYTEK(String filePath)throws Exception;
    public String textToWavByIFLYTEK(String text,String speechType, String speed, String volume, String fromType,String savePath)throws Exception;
    /**
     * page and rows go to the DAO unchanged, and the result wraps the IflyTek records stored for
     * one user id.
     */
    public DataPackage<IflyTek> queryByUserId(String userid, int page, int rows) throws Exception;
    IflyTek getByFileNameAndSizeAndUserId(String audioFile,long audioSize,String userId) throws Exception;
}
