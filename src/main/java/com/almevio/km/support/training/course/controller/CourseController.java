/*
 * Exposes a GET endpoint that returns training courses matching an optional name, wrapping the
 * list from CourseService in the base controller's success response with the message "ok".
 */
package com.almevio.km.support.training.course.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.support.training.course.service.CourseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/kms")
public class CourseController extends AbstractBaseController {
	@Autowired
	private CourseService service;
	public void setService(CourseService service) {
		this.service = service;
	}

	@GetMapping(path = "/webtraining/courses", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getCourseList(@RequestParam(name="name", required=false) String name) throws Exception {
		return success("ok", this.service.getCourseList(name));	
	}	

}
