/*
 * Stage data access contract: the generic IDAO operations plus listing the stages that belong to
 * one team.
 */
package com.almevio.km.tkm.stage.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.tkm.stage.model.Stage;

import java.util.List;

public  interface StageDAO extends IDAO{
	
	public List<Stage> listStagesByTeamId(String id);

}
