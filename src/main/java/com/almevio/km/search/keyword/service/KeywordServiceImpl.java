/*
 * Spring service that hands keyword storage to the injected KeywordDAO, which getDao returns. The
 * date-ordered listing fixes the sort to CREATE_DATE descending and then delegates to the DAO's
 * queryKeywords.
 */
package com.almevio.km.search.keyword.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.search.keyword.dao.KeywordDAO;
import com.almevio.km.search.keyword.model.Keyword;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KeywordServiceImpl extends AbstractBaseService implements KeywordService {
	
	@Autowired
	private KeywordDAO dao;

	@Override
	public KeywordDAO getDao() {
		return dao;
	}
	
	@Override
	public DataPackage<Keyword> queryKeywordsOrderByDate(String userId, int pageNo, int linesPerPage) throws Exception {
		String orderByField = "CREATE_DATE";
		String orderMode = "DESC";
		// CREATE_DATE names the grouped query's MAX(CREATE_DATE) column, so the text searched most
		// recently comes first.
		return getDao().queryKeywords(userId, orderByField, orderMode, pageNo, linesPerPage);
	}
}
