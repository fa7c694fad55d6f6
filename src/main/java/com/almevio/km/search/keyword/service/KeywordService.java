/*
 * Declares the keyword service: IService operations for Keyword plus a paged keyword listing
 * ordered by date.
 */
package com.almevio.km.search.keyword.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.search.keyword.model.Keyword;

public interface KeywordService extends IService<Keyword> {

	public DataPackage<Keyword> queryKeywordsOrderByDate(String userId, int pageNo, int linesPerPage) throws Exception;
}
