/*
 * Exposes read-only JSON endpoints under /api/kms/search/files. Each one delegates to
 * SearchService and wraps the returned page with success("ok", ...). The conditional search first
 * normalizes its millisecond date range, then passes every filter along with the current user. The
 * listing endpoints differ in ordering and scope: the shared ones use disk types {1, 2} and pass
 * null wherever the service takes a user id, while the personal file listings use {1, 2, 8} and
 * the caller's id from getUser(). The search-history endpoints return Keyword pages rather than
 * files.
 */
package com.almevio.km.search.controller;

import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.history.service.AttachmentHistoryService;
import com.almevio.km.search.engine.SearchFile;
import com.almevio.km.search.keyword.model.Keyword;
import com.almevio.km.search.service.SearchService;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/kms")
public class SearchController extends AbstractBaseController {
	
	@Autowired
	private SearchService searchService;
	
	@Autowired
	private AttachmentHistoryService historyService;
	
	/**
	 * 查找文件，按条件进行查询
	 * @param keyWord
	 * @param selectTitle
	 * @param selectContent
	 * @param creator
	 * @param creatorIds
	 * @param fileTypes
	 * @param categoryIds
	 * @param beginTime
	 * @param endTime
	 * @param scope
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFiles(@RequestParam(name="keyWord",required=false) String keyWord,
							   @RequestParam(name="selectTitle",required=false,defaultValue="true") boolean selectTitle,
							   @RequestParam(name="selectContent",required=false,defaultValue="true") boolean selectContent,
							   @RequestParam(name="creator",required=false) String creator,
							   @RequestParam(name="creatorIds",required=false) String[] creatorIds,
							   @RequestParam(name="fileTypes",required=false) String[] fileTypes,
							   @RequestParam(name="categoryIds",required=false) String[] categoryIds,
							   @RequestParam(name="beginTime",required=false) String beginTime,
							   @RequestParam(name="endTime",required=false) String endTime,
							   @RequestParam(name="scope") int[] scope,
							   @RequestParam(name="pageNo") int pageNo,
							   @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		// Dates are epoch-millisecond strings and are adjusted only when both are non-blank;
		// otherwise they reach the service as given. Long.valueOf throws NumberFormatException for
		// non-numeric input, and that exception propagates out of the handler.
		if (!StringUtil.isBlank(beginTime) && !StringUtil.isBlank(endTime)) {
			long endLongTime = Long.valueOf(endTime);
			// Rounds endTime down to the start of its local day using the default zone's raw
			// offset, so daylight saving is not applied. Example at UTC+8 (offset 28,800,000): end
			// 100,000,000 gives 128,800,000 / 86,400,000 = 1, then 86,400,000 − 28,800,000 =
			// 57,600,000, which is local midnight.
			long endTimeZero = ((endLongTime + TimeZone.getDefault().getRawOffset()) / (1 * 24 * 60 * 60 * 1000)) * (1 * 24 * 60 * 60 * 1000) - (TimeZone.getDefault().getRawOffset()); // the time of 0 O'clock of once day.
			// Adds one day less one millisecond to endTime itself, so 100,000,000 becomes
			// 186,399,999. The result is the local day's last millisecond only when endTime is
			// itself a local midnight.
			long twelve = endLongTime + 1 * 24 * 60 * 60 * 1000 - 1; // The time of 24 O'clock of once day.
			// Equal bounds mean a single day was picked: begin moves to that day's local midnight
			// and end moves to end + 86,399,999. Different bounds keep beginTime unchanged and
			// only extend endTime.
			if(beginTime.equals(endTime)){//点击当天 查当天
				beginTime = String.valueOf(endTimeZero);
				endTime = String.valueOf(twelve);
			}else{
				endTime = String.valueOf(twelve);
			}
			
		}
		// The service takes fileTypes before creator, unlike the order of the request parameters,
		// and the current user is passed last. scope, pageNo and linesPerPage have no default, so
		// Spring rejects requests that lack them.
		DataPackage<SearchFile> dataPackage = searchService.queryFiles(keyWord, selectTitle, selectContent, fileTypes, creator, 
				   													   creatorIds, categoryIds, beginTime, endTime, scope, pageNo, linesPerPage, getUser());
		return success("ok", dataPackage);
	}
	
	/**
	 * 获取文件，按照最新查看的发布日期降序排列
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/lastest_view", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFilesOrderByViewDate(@RequestParam(name="pageNo") int pageNo,
			  					  			  @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		// The public listings restrict results to disk types 1 and 2; the personal listings below
		// add 8.
		int[] diskTypes = new int[] {1, 2};
		DataPackage<FileEntity> dataPackage = searchService.queryFilesOrderByViewDateAndDiskTypes(diskTypes, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	/**
	 * 获取文件列表，不分用户，按照上传日期降序
	 * 
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/lastest_upload", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFilesOrderByCreateDate(@RequestParam(name="pageNo") int pageNo,
			  					  				@RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		int[] diskTypes = new int[] {1, 2};
		// The null in the user slot is what sets this apart from the personal variant, which
		// passes the caller's id and widens the disk types to include 8.
		DataPackage<FileEntity> dataPackage = searchService.queryFilesOrderByCreateDateAndDiskTypes(diskTypes, null, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	/**
	 * 获取个人文件列表，按照上传日期降序
	 * 
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/myLastest_upload", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryMyFilesOrderByCreateDate(@RequestParam(name="pageNo") int pageNo,
									  			  @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
												  
		int[] diskTypes = new int[] {1, 2, 8};
		// getUser() supplies the caller, and its id is passed as the user filter here and in the
		// personal listings that follow.
		String userId = this.getUser().getId();
		DataPackage<FileEntity> dataPackage = searchService.queryFilesOrderByCreateDateAndDiskTypes(diskTypes, userId, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	/**
	 * 获取最近编辑文件
	 * 
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/myRecent_edit", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryMyFilesOrderByRecentEditDate(@RequestParam(name="pageNo") int pageNo,
						  							  @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		int[] diskTypes = new int[] {1, 2, 8};
		String userId = this.getUser().getId();
		// Uses the same disk types and user id as the personal upload listing; only the service
		// ordering method differs.
		DataPackage<FileEntity> dataPackage = searchService.queryFilesOrderByRecentEditDataAndDiskTypes(diskTypes, userId, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	/**
	 * 获取最近浏览文件
	 * 
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/myRecent_preview", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryMyFilesOrderByRecentPreviewDate(@RequestParam(name="pageNo") int pageNo,
							  							 @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		int[] diskTypes = new int[] {1, 2, 8};
		String userId = this.getUser().getId();
		// Like the edit listing, but calls the service's preview-date query.
		DataPackage<FileEntity> dataPackage = searchService.queryFilesOrderByRecentPreviewDataAndDiskTypes(diskTypes, userId, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	/**
	 * 获取热搜文件，按照查看排序
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/hot_view", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFilesOrderByHotView(@RequestParam(name="pageNo") int pageNo,
			  					  				 @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		int[] diskTypes = new int[] {1, 2};
		// Hot-view ordering is left entirely to the service; the controller only fixes the disk
		// types and paging.
		DataPackage<FileEntity> dataPackage = searchService.queryFilesOrderByHotViewAndDiskTypes(diskTypes, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	
	/**
	 * 获取共享的文件列表，按照共享日期排序
	 * 
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/lastest_share", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFilesOrderByShareDate(@RequestParam(name="pageNo") int pageNo,
			  					  			   @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		int[] diskTypes = new int[] {1, 2};
		// Share-date listing with the public disk types; no user id is passed.
		DataPackage<FileEntity> dataPackage = searchService.queryFilesOrderByShareDateAndDiskTypes(diskTypes, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	
	/**
	 * 最近搜索记录，按照查询时间排序
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/lastest_search", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFilesOrderBySearchDate(@RequestParam(name="pageNo") int pageNo,
			  					  			    @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		// Search history is queried without disk types. A null user id here contrasts with the
		// caller's id in the personal endpoint below.
		DataPackage<Keyword> dataPackage = searchService.queryFilesOrderBySearchDate(null, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
	/**
	 * 个人最近搜索记录，按照查询时间排序
	 * 
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/search/files/myLastest_search", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryMyFilesOrderBySearchDate(@RequestParam(name="pageNo") int pageNo,
			  					  				  @RequestParam(name="linesPerPage") int linesPerPage) throws Exception {
		String userId = this.getUser().getId();
		// Same service call as the global history, narrowed by the current user's id.
		DataPackage<Keyword> dataPackage = searchService.queryFilesOrderBySearchDate(userId, pageNo, linesPerPage);
		return success("ok", dataPackage);
	}
	
}
