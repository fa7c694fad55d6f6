package com.almevio.km.tkm.stage.service;

import com.almevio.km.common.service.IService;
import com.almevio.km.tkm.stage.model.Comment;
import com.almevio.km.tkm.stage.model.Stage;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface StageService extends IService<Stage> {
	
	/**
	 * 根据团队id查找阶段
	 * @param id
	 * @return
	 * @throws Exception
	 */
	List<Stage> listStagesByTeamId(String id) throws Exception;
	
	/**
	 * 创建一条评论
	 * @param stageId
	 * @param comment
	 * @param user
	 * @throws Exception
	 */
	@Transactional
	void createComment(String stageId, Comment comment, KmsUser user) throws Exception;
	
	/**
	 * 删除一条评论
	 * @param stageId
	 * @param commentId
	 * @param user
	 * @throws Exception
	 */
	@Transactional
	void deleteComment(String stageId, String commentId, KmsUser user) throws Exception;
	
	/**
	 * 创建阶段
	 * @param stage
	 * @param user
	 * @return
	 * @throws Exception
	 */
	@Transactional
	Stage create(Stage stage, KmsUser user) throws Exception;
	
	/**
	 * Deletes several stages by id, checking each one against the user's rights as the single-id
	 * form does.
	 */
	void delete(String[] ids, KmsUser user) throws Exception ;
	/**
	 * Deletes one stage and its folder. The user must have level 100, be the team creator or be a
	 * team admin.
	 */
	void delete(String id, KmsUser user) throws Exception ;

}
