/*
 * Declares keyword data access: the generic IDAO operations plus a paged keyword listing,
 * optionally for one user, with caller-chosen ordering.
 */
package com.almevio.km.search.keyword.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.search.keyword.model.Keyword;

public interface KeywordDAO extends IDAO {

	public DataPackage<Keyword> queryKeywords(String userId, String orderByField, String orderMode, int pageNo, int linesPerPage) throws Exception;
}
