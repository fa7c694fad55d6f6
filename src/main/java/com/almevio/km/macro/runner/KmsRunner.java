/*
 * Runs JavaScript through a Nashorn engine held by each instance. initBSFManager binds a WebJsUtil
 * built from the user, file, department and disk under $WEB, and run then evaluates a script with
 * those bindings. Call initBSFManager before run, or scripts that use $WEB find it undefined.
 */
package com.almevio.km.macro.runner;

import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.department.model.Department;
import com.almevio.km.user.model.KmsUser;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * 脚本运行器: 在 JavaScript 中运行自定义脚本 (如自定义水印内容), 脚本中以 $WEB 访问 WebJsUtil
 */
public class KmsRunner {

	/**
	 * One engine per runner: bindings persist across run calls on the same instance and are not
	 * shared with other instances.
	 */
	private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

	public KmsRunner() {
	}

	/**
	 * 绑定脚本上下文: 当前用户、文件、用户部门、文件所在网盘
	 */
	public void initBSFManager(KmsUser user, FileEntity file, Department dept, Disk disk) throws Exception {
		engine.getBindings(ScriptContext.ENGINE_SCOPE).put("$WEB", new WebJsUtil(user, file, dept, disk));
	}

	/**
	 * 运行脚本, 返回最后一个表达式的值
	 */
	public Object run(String name, String script) throws Exception {
		// Setting FILENAME lets script errors report the given name as their source.
		engine.put(ScriptEngine.FILENAME, name);
		return engine.eval(script);
	}
}
