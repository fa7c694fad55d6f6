/*
 * Offers POST endpoints under /shared that each take a SharedConvertDto JSON body, pass it to one
 * ConvertEngine method and wrap the result with success("ok", ...). An exception is printed and
 * returned as error(e) rather than thrown. Their paths contain /shared/, which the security
 * filter's isExcludeURI lets through without a token when the fragment is not at the start of the
 * URI.
 */
package com.almevio.km.shared.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.monitorconver.engine.ConvertEngine;
import com.almevio.km.shared.dto.SharedConvertDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/shared")
public class SharedConvertController extends AbstractBaseController {

	/**
	 * Field-injected by Spring and the only collaborator, so the controller keeps no state of its
	 * own.
	 */
	@Autowired
	private ConvertEngine convertEngine;


	@PostMapping(value = "/convert/pdf")
	public Resource convertPdf(@RequestBody SharedConvertDto convertDto) {
		try {
			return success("ok", convertEngine.execConvertPdfForTemp(convertDto));
		} catch (Exception e) {
			e.printStackTrace();
			return error(e);
		}
	}

	@PostMapping(value = "/convert/html")
	public Resource convertHmtl(@RequestBody SharedConvertDto convertDto) {
		try {
			return success("ok", convertEngine.execConvertHtmlForTemp(convertDto));
		} catch (Exception e) {
			e.printStackTrace();
			return error(e);
		}
	}
	

	@PostMapping(value = "/convert/htmltopdf")
	public Resource convertHtmltopdf(@RequestBody SharedConvertDto convertDto) {
		try {
			return success("ok", convertEngine.execConvertHtmltopdfForTemp(convertDto));
		} catch (Exception e) {
			e.printStackTrace();
			return error(e);
		}
	}

	@PostMapping(value = "/convert/scanSignature")
	public Resource existsScanSignature(@RequestBody SharedConvertDto convertDto) {
		try {
			return success("ok", convertEngine.existsScanSignature(convertDto));
		} catch (Exception e) {
			e.printStackTrace();
			return error(e);
		}
	}

	/**
	 * Served at /convert/pdfCopy but delegates to existsPdfCopy; whatever that returns becomes the
	 * response data.
	 */
	@PostMapping(value = "/convert/pdfCopy")
	public Resource pdfCopy(@RequestBody SharedConvertDto convertDto) {
		try {
			return success("ok", convertEngine.existsPdfCopy(convertDto));
		} catch (Exception e) {
			e.printStackTrace();
			return error(e);
		}
	}

	@PostMapping(value = "/convert/getNotice")
	public Resource getNotice(@RequestBody SharedConvertDto convertDto) {
		try {
			return success("ok", convertEngine.execConvertNotice(convertDto));
		} catch (Exception e) {
			e.printStackTrace();
			return error(e);
		}
	}
}
