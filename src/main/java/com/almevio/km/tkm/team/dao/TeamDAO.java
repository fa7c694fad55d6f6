/*
 * Declares the team data operations beyond the generic IDAO ones: filtered paged search, the next
 * serial number for a prefix, and the teams a user created or belongs to. AbstractTeamDAO and its
 * database subclasses implement it.
 */
package com.almevio.km.tkm.team.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.tkm.team.model.Team;

import java.util.Date;
import java.util.List;

public interface TeamDAO extends IDAO {

    public DataPackage<Team> queryTeams(String serialNumber, String creator, String departmentId, String name,
                                        Date beginTime, Date endTime, String userId, boolean isMyTeams, int linesPerPage, int pageNo) throws Exception;

    /**
     * 根据流水号取下一个序号
     * @param serialNumber    流水号前缀
     * @return
     * @throws Exception
     */
    int countBySerialNumber(String serialNumber) throws Exception;

    /**
     * 获取我的团队
     * @param userId  用户ID
     * @return
     * @throws Exception
     */
    List<Team> listMyTeams(String userId) throws Exception;
}
