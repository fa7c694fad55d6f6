/*
 * Exposes two POST endpoints that turn files into PDF. The first resolves input and output paths
 * against the data root from PropertyUtil.getPath() and renders them with PdfConverterUtil. The
 * second passes a FileDto path to the injected ConvertEngine and returns its result.
 */
package com.almevio.km.convert.controller;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.common.utils.converter.pdf.PdfConverterUtil;
import com.almevio.km.convert.dto.FileDto;
import com.almevio.km.monitorconver.engine.ConvertEngine;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * html转pdf
 */
@RestController
@RequestMapping(path = "/api/kms")
public class ConvertPdfController extends AbstractBaseController {

    @Autowired
    private ConvertEngine convertEngine;
    /**
     *
     * inputFilePath 输入文件的路径
     * outputFilePath  输出文件的路径 (两者须在数据根目录内)
     */
    @PostMapping("/convert/htmlToPdf")
    public Resource htmlConvertPdf(String inputFilePath , String outputFilePath){
        // Both paths go through FileUtil.inFolder against the same data root before any File is
        // built. Having no annotations, the two strings bind from request parameters.
        File inputFile = new File(FileUtil.inFolder(PropertyUtil.getPath(), inputFilePath));//输入文件路径
        File outputFile=new File(FileUtil.inFolder(PropertyUtil.getPath(), outputFilePath));//输出文件路径
        try {
            //转换并输出pdf文件
            PdfConverterUtil.document2pdf(inputFile,outputFile);
            return success("ok", null);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception, so a failure gives a null body rather than the error
        // Resource that fileConvertPdf returns.
        return null;
    }


    @PostMapping("/convert/fileToPdf")
    public Resource fileConvertPdf(@RequestBody FileDto fileDto){
        try {
            return success("ok",convertEngine.execConvertPdf(fileDto.getFilePath()));
        }catch (Exception e){
            e.printStackTrace();
            return error(e);
        }
    }
}
