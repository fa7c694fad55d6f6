/*
 * Queries a remote training system over HTTP for courses by name and turns its XML reply into
 * Course objects. The request URL is a configured prefix plus the URL-encoded name; each child
 * element of the reply's root becomes one Course, whose link is built from a fixed template by
 * inserting its course id.
 */
package com.almevio.km.support.training.course.service;

import com.almevio.km.support.training.course.model.Course;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Service;

@Service
public class CourseServiceImpl implements CourseService {
	
	/**
	 * Read once at class load from the application property kms.training.url, falling back to the
	 * built-in default; the encoded name is appended directly, so the value must end where the
	 * course name parameter begins.
	 */
	private static final String getCourseListURL = cn.myapps.common.util.PropertyUtil.getProp("application").getProperty("kms.training.url", "http://training.example:9000/webtraining10/Entry.aspx?Action=GetCourseList&CourseName=");

	private static final String courseURL = "http://training.example:9000/webtraining10/Web/MyClass/SelectCourseIntro.aspx?CourseId={CourseId}";

	@Override
	public List<Course> getCourseList(String name) throws Exception {
		List<Course> courses = new ArrayList<Course>();
		HttpClient httpClient = new HttpClient();
		// A null name is sent as an empty string; names are UTF-8 percent-encoded with spaces as
		// '+', so "a b" is sent as "a+b".
		HttpMethod method = new GetMethod(getCourseListURL + URLEncoder.encode(name == null ? "" : name, "utf-8"));
		
		int state = httpClient.executeMethod(method);
		
       // Any status other than 200 yields an empty list rather than an error.
       if (state == 200) {
    	   String xml = method.getResponseBodyAsString();
    	   // 远程返回的XML不解析外部实体
    	   SAXReader reader = new SAXReader();
    	   // These three features stop the parser from fetching external entities or an external
    	   // DTD named in the remote XML.
    	   reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	   reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	   reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	   Document doc = reader.read(new StringReader(xml));
    	   Element root = doc.getRootElement();
    	   List elements = root.elements();
    	   Iterator iterator = elements.iterator();
    	   while(iterator.hasNext()) {
    		   Element el = (Element)iterator.next();
    		   Course course = new Course();
    		   course.setId(el.attributeValue("courseid"));
    		   course.setName(el.attributeValue("name"));
    		   course.setLector(el.attributeValue("lector"));
    		   // hour must be an integer string; a missing or non-numeric value makes parseInt
    		   // throw NumberFormatException, which ends the whole call.
    		   course.setHour(Integer.parseInt(el.attributeValue("hour")));
    		   course.setUrl(courseURL.replace("{CourseId}", course.getId()));
    		   System.out.println(course.getUrl());
    		   courses.add(course);
    	   }
       }
       
       return courses;
	}
}
