/*
 * Exposes REST endpoints under /api/kms/speech that turn text into audio files, transcribe
 * uploaded mp3/wav audio, pull text out of Word uploads, and poll, fetch and list transcription
 * tasks. The fromType parameter decides whether work goes through IflytekUtil or BaiduYunUtil. The
 * IflytekUtil transcription path is asynchronous. speechToText stores a task record through
 * speechService, keyed by the returned task id. The client then polls /speechToText/status, and
 * /speechToText/text fetches the result and caches it in that record. The Baidu path converts and
 * transcribes in one request and returns the text directly.
 */
package com.almevio.km.speech.controller;

import cn.myapps.authtime.common.service.AuthTimeServiceManager;
import cn.myapps.base.web.WebUser;
import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.utils.TextUtil;
import com.almevio.km.speech.model.IflyTek;
import com.almevio.km.speech.service.SpeechRecognitionService;
import com.almevio.km.speech.service.SpeechRecognitionServiceImpl;
import com.almevio.km.speech.util.AudioUtils;
import com.almevio.km.speech.util.BaiduYunUtil;
import com.almevio.km.speech.util.IflytekUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 语音识别
 */
@Scope
@RestController
@RequestMapping(path = "/api/kms/speech")
public class SpeechRecognitionController extends AbstractBaseController {
	
	/**
	 * Used only to look up the logged-in WebUser through AuthTimeServiceManager in speechToText
	 * and getHistory.
	 */
	@Autowired
	public HttpServletRequest request;
	/**
	 * Handles persistence of task records (find, create, update, queries); the audio conversion
	 * calls instead go through a locally constructed SpeechRecognitionServiceImpl.
	 */
	@Autowired
	public SpeechRecognitionService speechService;

	/**
	 * 文字转语音
	 * 
	 * @return
	 * @throws Exception
	 */
	@ResponseBody
	@PostMapping(value = "/textToSpeech", produces = "application/json;charset=UTF-8")
	public Resource textToSpeech(@RequestParam(value = "speechType", required = false) String speechType,
			@RequestParam(value = "speed", required = false) String speed,
			@RequestParam(value = "volume", required = false) String volume,
			@RequestParam(value = "fromType", required = false) String fromType,
			@RequestBody(required = false) String text)
			throws Exception {
		// Stays empty when fromType matches neither provider, so the response then carries no
		// filePath.
		Map<String, String> maps = new HashMap<String, String>();
		// When this check fails, no audio is produced and "netConnectLong" is returned in place of
		// a file path.
		if (IflytekUtil.isConnectBaidu()) {
			SpeechRecognitionService service = new SpeechRecognitionServiceImpl();
			// 科大讯飞
			if (!StringUtil.isBlank(fromType) && fromType.equals(IflytekUtil.fromType)) {
				// 汉字转语音
				String tempName = TextUtil.nameByTime();
				// The audio is written under PropertyUtil.getPath()/uploads/kms/speech, named by
				// TextUtil.nameByTime().
				String savePath = PropertyUtil.getPath() + File.separator + "uploads" + File.separator + "kms"
						+ File.separator + "speech" + File.separator + tempName + ".pcm";
				String fileName = service.textToWavByIFLYTEK(text, speechType, speed, volume, fromType, savePath);
				// The client receives a path relative to uploads/kms, built with a literal
				// backslash whatever the server's separator, using the file name returned by the
				// service rather than tempName.
				String path = "speech\\" + fileName;
				maps.put("filePath", path);
			} else if (!StringUtil.isBlank(fromType) && fromType.equals(BaiduYunUtil.fromType)) {
				// 百度云
				BaiduYunUtil baiduYun = new BaiduYunUtil();
				String fileName = TextUtil.nameByTime();
				String path = "speech\\" + fileName + ".mp3";
				String savePath = PropertyUtil.getPath() + File.separator + "uploads" + File.separator + "kms"
						+ File.separator + "speech" + File.separator + fileName + ".mp3";
				// The text is turned into a list of mp3 pieces, which allMp3Path then combines
				// into the single file at savePath.
				baiduYun.allMp3Path(baiduYun.textSpiltMp3Path(text), savePath);
				maps.put("filePath", path);
			}
		} else {
			maps.put("filePath", "netConnectLong");
		}
		return success("ok", maps);
	}

	/**
	 * 语音转文字
	 * 
	 * @param fromType
	 * @param file
	 * @return
	 */
	@SuppressWarnings("unused")
	@ResponseBody
	@PostMapping(value = "/speechToText", produces = "application/json;charset=UTF-8")
	public Resource speechToText(@RequestParam(value = "fromType", required = false) String fromType,
			@RequestParam(value = "file", required = false) MultipartFile file) throws Exception {
		// A non-blank IflytekUtil.errMssage rejects every transcription request before the upload
		// is read.
		if (!StringUtil.isBlank(IflytekUtil.errMssage)) {
			throw new InvalidRequestException(IflytekUtil.errMssage);
		}
		BaiduYunUtil baiduYun = new BaiduYunUtil();
		Map<String, String> maps = new HashMap<String, String>();
		try {
			String fileName = file.getOriginalFilename();
			// Takes everything after the last dot, case-sensitive, so "a.MP3" yields "MP3" and
			// falls to the error branch.
			String suffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
			// Precedence makes this (connected AND mp3) OR wav. A wav file is accepted even when
			// the connection check fails, while an mp3 is accepted only when it passes.
			if ((IflytekUtil.isConnectBaidu() && suffix.equals("mp3")) || suffix.equals("wav")) {
				// 获取当前登陆的用户信息
				WebUser user = AuthTimeServiceManager.getWebUser(request);
				SpeechRecognitionService service = new SpeechRecognitionServiceImpl();
				// 接收到的文件转存在服务器中 （.mp3，.wav）
				String filePath = transferFile(file);
				// 获取文件时长
				int audiolength = AudioUtils.audioPlayTimeLength(filePath);
				// 分片
				long splitTemp = audiolength / 60;
				// Rounds the duration up to whole 60-second pieces: 125 gives 2 remainder 5, so 3
				// pieces; 120 gives exactly 2.
				splitTemp = (audiolength % 60) == 0 ? splitTemp : splitTemp + 1;
				int splitCount = (int) splitTemp; // 分片数
				String taskId = "";
				// 科大讯飞---保存数据库
				if (!StringUtil.isBlank(fromType) && fromType.equals(IflytekUtil.fromType)) {
					// 查出文件
					IflyTek tekTemp = speechService.getByFileNameAndSizeAndUserId(file.getOriginalFilename(),
							file.getSize(), user.getId());
					// First look for a record for this file name and size uploaded by the same
					// user.
					if (tekTemp == null) {
						// 任意用户下名称和size相同的是否存在
						tekTemp = speechService.getByFileNameAndSizeAndUserId(file.getOriginalFilename(), file.getSize(),
								"");
						if (tekTemp == null) {
							// 第一次
							taskId = IflytekUtil.getTaskId(filePath);
							String status = IflytekUtil.getStatusByTaskId(taskId);
							// 任务失败时不保存
							if (!status.equals("fail")) {
								createIflyTek(taskId, file, user.getId());
							}
						} else {
							// 新用户重复上传
							taskId = tekTemp.getId();
							createIflyTek(taskId, file, user.getId());
						}
					} else {
						taskId = tekTemp.getId();
						// 同一个用户使用同一个文件 ,更新时间
						tekTemp.setCreateDate(new Date());
						speechService.update(tekTemp);
					}
					maps.put("taskId", taskId);
				} else if (!StringUtil.isBlank(fromType) && fromType.equals(BaiduYunUtil.fromType)) {
					// 百度云
					String contextPath = System.getProperty("java.io.tmpdir");
					StringBuffer fileNameTemp = new StringBuffer();
					// Random number from 0 to 999 plus ".pcm", written into the system temp
					// directory.
					fileNameTemp.append((int) (Math.random() * 1000)).append(".pcm");
					// 服务器上的temp文件夹下，真实的绝对路径
					String pcmPath = contextPath + File.separator + fileNameTemp.toString();
					AudioUtils audioUtils = AudioUtils.getInstance();
					if (suffix.equals("mp3")) {
						audioUtils.convertMP32Pcm(filePath, pcmPath); // 转为pcm文件
					} else if (suffix.equals("wav")) {
						audioUtils.convertWav2Pcm(filePath, pcmPath); // 转为pcm文件
					}
					// splitCount from the duration decides how many PCM chunks are sent; each
					// chunk's text is appended in list order.
					List<String> lists = baiduYun.split(pcmPath, splitCount, contextPath);
					StringBuffer tmp = new StringBuffer();
					for (String string : lists) {
						tmp.append(baiduYun.speechToText(string));
					}
					System.out.println(tmp.toString());
					maps.put("message", tmp.toString());
				}
			} else {
				maps.put("message", "网络错误或者不是MP3/wav格式");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the block is rethrown as InvalidRequestException carrying the
			// original message.
			throw new InvalidRequestException(e.getMessage());
		}
		return success("ok", maps);
	}

	private void createIflyTek(String taskId, MultipartFile file, String userId) throws Exception {
		// The task id doubles as the primary key, so a second user re-uploading the same file
		// creates a second row with the same id. TEXT stays unset until getText stores the
		// finished transcript.
		IflyTek tek = new IflyTek();
		tek.setId(taskId);
		tek.setFileName(file.getOriginalFilename());
		tek.setCreateDate(new Date());
		tek.setFileLength(file.getSize());
		tek.setUserId(userId);
		speechService.create(tek);
	}

	/**
	 * 将接收到文件保存在temp下
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private String transferFile(MultipartFile file) throws Exception {
		// An empty upload skips everything and returns an empty string.
		StringBuffer savePath = new StringBuffer();
		if (!file.isEmpty()) {
			String contextPath = System.getProperty("java.io.tmpdir");
			String randomName = UUID.randomUUID().toString();
			String originalFilename = file.getOriginalFilename();
			String suffix = originalFilename.substring(originalFilename.lastIndexOf(".") + 1, originalFilename.length());
			// Suffixes other than mp3 or wav leave the name empty; callers reach this only after
			// checking for mp3 or wav.
			String filename = "";
			if (suffix.equals("mp3")) {
				filename = randomName + ".mp3";
			} else if (suffix.equals("wav")) {
				filename = randomName + ".wav";
			}
			File filepath = new File(contextPath, filename);
			// 判断路径是否存在，如果不存在就创建一个
			if (!filepath.getParentFile().exists()) {
				filepath.getParentFile().mkdirs();
			}
			savePath.append(contextPath).append(File.separator).append(filename);
			File aimPath = new File(savePath.toString());
			// An existing file at the target path is kept, not overwritten; the UUID name makes
			// this unlikely.
			if (!aimPath.exists()) {
				file.transferTo(aimPath);
			}
		}
		return savePath.toString();
	}

	/**
	 * 文字识别上传
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/upload", method = RequestMethod.POST)
	public Resource uploadFile(@RequestParam(value = "file", required = false) MultipartFile file) throws Exception {
		String fileName = file.getOriginalFilename();
		Map<String, String> maps = new HashMap<String, String>();
		String text = "";
		// Keeps the dot and lower-cases the extension, so "Plan.DOCX" becomes ".docx" and passes
		// the check below.
		fileName = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		fileName = fileName.toLowerCase();
		if ((fileName.equals(".doc") || fileName.equals(".docx")) && file != null && !file.isEmpty()) {
			String savePath = PropertyUtil.getPath() + File.separator + "uploads" + File.separator + "kms"
					+ File.separator + "speech" + File.separator + "text";
			String aimPath = TextUtil.getAimPathCreateFile(file, savePath);
			if (!StringUtil.isBlank(aimPath)) {
				text = TextUtil.textFromFile(aimPath);
			}
			// 去除标点符号
			String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’、？]";
			text = TextUtil.textByRemovalRegex(regEx, text);
			maps.put("text", text);
		} else {
			maps.put("text", "上传文件错误");
		}
		return success("ok", maps);
	}

	/**
	 * 获取语音听写状态
	 * 
	 * @param taskId
	 * @return
	 */
	@GetMapping("/speechToText/status")
	public Resource getStatus(@RequestParam(value = "taskId", required = false) String taskId) {
		Map<String, String> maps = new HashMap<>();
		// The raw status string comes straight from IflytekUtil; speechToText and getText compare
		// it with "fail" and "finish".
		String status = IflytekUtil.getStatusByTaskId(taskId);
		maps.put("status", status);
		return success("ok", maps);
	}

	/**
	 * 语音听写获取文字
	 * 
	 * @param taskId
	 * @return
	 */
	@SuppressWarnings("unused")
	@GetMapping("/speechToText/text")
	public Resource getText(@RequestParam(value = "taskId", required = false) String taskId) {
		Map<String, String> maps = new HashMap<>();
		String message = "";
		try {
			IflyTek iflyTek = speechService.find(taskId);
			// Stored text is served directly, so a finished task is fetched from the provider only
			// once.
			if (!StringUtil.isBlank(iflyTek.getText())) {
				message = iflyTek.getText();
			} else {
				message = IflytekUtil.getTextByTaskId(taskId);
				String status = IflytekUtil.getStatusByTaskId(taskId);
				// Text is cached only when the task has status "finish", so partial output from a
				// running task is not saved.
				if (status.equals("finish")) {
					iflyTek.setText(message);
					speechService.update(iflyTek);
				}
			}
			maps.put("message", message);
		} catch (Exception e) {
			// Errors are printed and swallowed, so the response is still "ok", without a message
			// entry.
			e.printStackTrace();
		}
		return success("ok", maps);
	}

	/**
	 * 获取听写，查看历史
	 * 
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 */
	@GetMapping("/speechToText/iflyTek/history")
	public Resource getHistory(@RequestParam(value = "pageNo", required = false) int pageNo,
			@RequestParam(value = "linesPerPage", required = false) int linesPerPage) {
		// 获取当前登陆的用户信息
		WebUser user = AuthTimeServiceManager.getWebUser(request);
		// Stays null and is returned as-is if the query throws.
		DataPackage<IflyTek> datas = null;
		try {
			// 根据userId 查询所有的信息
			datas = speechService.queryByUserId(user.getId(), pageNo, linesPerPage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success("ok", datas);
	}
}
