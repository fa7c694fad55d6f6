package com.almevio.km.support.training.course.service;

import com.almevio.km.support.training.course.model.Course;

import java.util.List;

/**
 * 培训课程相关接口。
 * 
 */
public interface CourseService {
	
	/**
	 * 根据课程名称到培训系统中查询课程。
	 * 
	 * @param name
	 * @throws Exception
	 */
	public List<Course> getCourseList(String name) throws Exception;
}
