/*
 * Handles multipart upload and streamed download by handing request parameters to a
 * FileOperateService bean chosen per request. Upload saves each non-empty "file" part into a
 * timestamped folder under tmpFilePath. It then either returns the saved paths as URL-encoded JSON
 * or, when callback names service/method, invokes that method with the files and the remaining
 * parameters. Download requires such a callback, invokes it with the parameters, and copies the
 * returned stream to the response. tmpFilePath is resolved once after construction from the parent
 * context's property configurers. That relies on Spring calling setApplicationContext before the
 * @PostConstruct method.
 */
package com.melvavio.sample.website.controller;

import com.alibaba.fastjson.JSON;
import com.melvavio.file.service.FileOperateService;
import com.melvavio.scube.client.enums.RegResponseCode;
import com.melvavio.scube.client.model.ScubeResponse;
import com.melvavio.scube.exception.ScubeBizException;
import com.melvavio.scube.util.ReflectUtil;
import com.melvavio.scube.util.ScubeJsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * 文件操作
 *
 */
@Controller
@RequestMapping("/file")
public class FileController implements ApplicationContextAware {

	private static final Logger logger = LoggerFactory.getLogger(FileController.class);
	
	//临时文件目录
	public String tmpFilePath = System.getProperty("java.io.tmpdir");
	//临时文件目录的key
	public String TMP_FILE_PATH_ALIAS="scube.tmpFilePath";
	//存放properties的信息
	private static Properties properties = new Properties();
	
	/**
	 * Names of parameters that getParameterMap leaves out of the map handed to the service.
	 */
	private static String GENFILENAME = "genFileName";
	private static String CALLBACK = "callback";
	/**
	 * Separates the service bean name from the method name in callback.
	 */
	private static String SCUBE_SEPARATOR = "/";
	
	/**
	 * Set by setApplicationContext and used both for bean lookup and for finding the parent
	 * context in getSpringProperties.
	 */
	private ApplicationContext ctx;
	
	/**
	 * 上传(客户端调用服务端操作)
	 * 参数: callback 回调serviceIdentify
	 */
    @RequestMapping("upload")
    public void upload(HttpServletRequest request, HttpServletResponse response) {
    	try{
	    	logger.debug("上传开始...");
	    	try {
				// Must run before getParameterMap reads any parameter, or non-ASCII values decode
				// with the container default.
				request.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				if (logger.isErrorEnabled()) {
					logger.error(e.getMessage(), e);
				}
			}
	    	
	    	// Every parameter except genFileName and callback, one value each, becomes the
	    	// service's params argument.
	    	Map<String, String> map = getParameterMap(request);
	    	
	    	List<File> fileList = new ArrayList<File>();
			long startTime = System.currentTimeMillis();
			
			// isMultipart only inspects the content type. The cast below relies on the request
			// already being a MultipartHttpServletRequest. A non-multipart request skips to the
			// callback with an empty file list.
			CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
					request.getSession().getServletContext());
			if (multipartResolver.isMultipart(request)) {
				MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
				List<MultipartFile> files = multiRequest
						.getFiles("file");
				for (MultipartFile file : files) {
					// Empty parts are skipped and not counted in the returned list.
					if (file == null || file.getSize() == 0) {
						logger.debug("空文件过滤...");
						continue;
					}
					logger.debug("上传文件：【{}】，开始...", file.getOriginalFilename());

					// Each file gets a yyyyMMdd folder with an HHmmssSSS subfolder; files handled
					// in the same millisecond share one subfolder.
					String folder = new File(tmpFilePath, DateFormatUtils.format(new Date(), "yyyyMMdd")).getPath()
							+"/"+DateFormatUtils.format(new Date(), "HHmmssSSS");
					if(!new File(folder).exists())
					{
						new File(folder).mkdirs();
					}
					// Only the part after the last separator of the client-supplied name is kept,
					// e.g. "C:\docs\a.txt" becomes "a.txt".
					String fileName = getBaseName(file.getOriginalFilename());
					File folderDir = new File(folder).getCanonicalFile();
					File targetFile = new File(folderDir, fileName).getCanonicalFile();
					// An empty name or one that canonicalizes outside the folder is rejected. For
					// example, ".." resolves to the date folder, whose parent is not folderDir.
					// The exception reaches the generic catch and the client gets an EXCEPTION
					// response with this message.
					if (fileName.length() == 0 || !folderDir.equals(targetFile.getParentFile())) {
						throw new ScubeBizException("上传的文件名【" + file.getOriginalFilename() + "】无效");
					}
					String path = folder + "/" + fileName;
					fileList.add(new File(path));
					file.transferTo(new File(path));
					logger.debug("上传文件：【{}】，结束...",file.getOriginalFilename());
					logger.debug("上传至服务端的文件路径：【{}】",path);
				}
			}
			logger.debug("上传结束，文件数：{}个...",fileList.size());
			long endTime = System.currentTimeMillis();
			
			if(logger.isDebugEnabled()){
		    	logger.debug("上传耗时：" +String.valueOf(endTime - startTime) + "ms") ;
		    }
	    	
	    	String callback = request.getParameter("callback");
	    	if(logger.isDebugEnabled()){
	    		logger.debug("回调callback：【{}】", callback);
	    	}
	    	
	    	String[] siData = new String[]{};
	    	if (callback != null) {
	    		siData = callback.split(SCUBE_SEPARATOR);
	    	}
	    	// With no usable callback the reply is still SUCCESS, carrying the saved File list
	    	// serialized as JSON and then URL-encoded into value.
	    	if (callback == null || "".equals(callback) || siData.length != 2) {
	    		if (logger.isDebugEnabled()) {
		    		logger.debug("callback：【" + callback + "】，无法执行，返回文件路径...");
		    	}
	    		OutputStream os = response.getOutputStream();
	    		ScubeResponse scubeResponse = new ScubeResponse(RegResponseCode.SUCCESS,"调用成功");
				String val = URLEncoder.encode(JSON.toJSONString(fileList), "UTF-8");  
				scubeResponse.setValue(val);
				os.write(ScubeJsonUtil.handler(scubeResponse).getBytes(Charset.forName("UTF-8")));
				os.close();
				return ;
	    	}else{
	        	logger.debug("回调callback：【{}】执行...", callback);
	        	
	        	String serviceName = siData[0];
	        	String methodName = siData[1];

	        	// 回调只限文件服务(FileOperateService)的方法
	        	Method method = ReflectUtil.lookupMethod(FileOperateService.class.getName(), methodName);
	        	// getBean with the FileOperateService type fails if the named bean is of another
	        	// type. The method is called with exactly (fileList, map), so one with a different
	        	// parameter list fails in invoke with IllegalArgumentException.
	        	Object obj = method.invoke(ctx.getBean(serviceName, FileOperateService.class),fileList,map);
	        	ScubeResponse scubeResponse = new ScubeResponse(RegResponseCode.SUCCESS,"调用成功");
				// The service's return value is serialized by ScubeJsonUtil and URL-encoded before
				// being set as value.
				String val = URLEncoder.encode(ScubeJsonUtil.getRtnFromObj(method.getClass(), obj) , "UTF-8");  
				scubeResponse.setValue(val);
				OutputStream os = response.getOutputStream();
				os.write(ScubeJsonUtil.handler(scubeResponse).getBytes(Charset.forName("UTF-8")));
				os.close();
	    	} 
		} catch (InvocationTargetException e2) {
			// The service itself threw. A ScubeBizException keeps its own code (EXCEPTION when it
			// has none) and message; anything else is reported as EXCEPTION.
			if (logger.isErrorEnabled()) {
				logger.error(e2.toString());
			}
			ScubeResponse scubeResponse = new ScubeResponse();
			if (e2.getTargetException() instanceof ScubeBizException) {
				ScubeBizException bizE = (ScubeBizException) e2.getTargetException();
				scubeResponse
						.setRegResponseCode(bizE.getRegResponseCode() == null ? RegResponseCode.EXCEPTION : bizE.getRegResponseCode());
				scubeResponse.setRegMessage(bizE.getMessage());
				scubeResponse.setException(bizE);
			} else {
				scubeResponse.setRegResponseCode(RegResponseCode.EXCEPTION);
				scubeResponse.setRegMessage(e2.getMessage());
				scubeResponse.setException(e2);
			}
			try {
				OutputStream os = response.getOutputStream();
				os.write(ScubeJsonUtil.handler(scubeResponse).getBytes(Charset.forName("UTF-8")));
				os.close();
			} catch (IOException e1) {
				if(logger.isErrorEnabled()){
					logger.error(e1.toString());
				}
			}
		} catch (Exception e) {
			// Everything else, including rejected file names, bad callbacks and lookup failures,
			// is answered with code EXCEPTION and the exception's message.
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			ScubeResponse scubeResponse = new ScubeResponse(RegResponseCode.EXCEPTION,"调用失败");
			try {
				OutputStream os = response.getOutputStream();
				scubeResponse.setRegMessage(e.getMessage());
				os.write(ScubeJsonUtil.handler(scubeResponse).getBytes(Charset.forName("UTF-8")));
				os.close();
			} catch (IOException e1) {
				if (logger.isErrorEnabled()) {
					logger.error(e1.toString());
				}
			}
		}
    }
    
    /**
   	 * 从服务端下载文件
   	 * 参数: callback 回调serviceIdentify
   	 *		genFileName - 下载文件名
   	 */
    @RequestMapping("download")
    public void download(HttpServletRequest request, HttpServletResponse response) {
    	try{
	    	logger.debug("下载开始...");
	    	
	    	Map<String, String> map = getParameterMap(request);

	    	String genFileName = request.getParameter(GENFILENAME);
	    	// 如果没有文件名生成一个文件名
	    	if (genFileName == null || "".equals(genFileName)) {
	    		// Without genFileName the download is named by the current time to the millisecond
	    		// plus ".tmp".
	    		genFileName = DateFormatUtils.format(new Date(),"yyyyMMddHHmmssSSS")+".tmp";
	    	}
	    	
	    	String callback = request.getParameter(CALLBACK);
	    	String[] siData = new String[] {};
	    	if (callback != null) {
	    		siData = callback.split(SCUBE_SEPARATOR);
	    	}
	    	if (callback == null || "".equals(callback) || siData.length != 2) {
	    		if (logger.isDebugEnabled()) {
		    		logger.debug("callback：【" + callback + "】，无法执行，返回文件路径...");
		    	}
	    		OutputStream os = response.getOutputStream();
	    		// Unlike upload, a missing or malformed callback gets a plain-text reply in the
	    		// platform default charset, not a ScubeResponse.
	    		os.write(("callback：【" + callback + "】，无法执行").getBytes());
				os.close();
				return ;
	    	}else {
	        	if(logger.isDebugEnabled()){
	        		logger.debug("回调callback：【{}】执行...", callback);
	        	}
	        	
	        	String serviceName = siData[0];
	        	String methodName = siData[1];

	        	// 回调只限文件服务(FileOperateService)的方法
	        	Method method = ReflectUtil.lookupMethod(FileOperateService.class.getName(), methodName);
	        	// The chosen method must take only the params map and return an InputStream; any
	        	// other return type fails the cast and goes to the generic catch.
	        	InputStream in = (InputStream)method.invoke(ctx.getBean(serviceName, FileOperateService.class),map);

	        	logger.debug("下载文件：【{}】开始...", genFileName);
	        	// The header is set before any body bytes are written, while the response can
	        	// still take headers.
	        	response.setHeader("content-disposition", "attachment;filename=" +URLEncoder.encode(genFileName, "UTF8"));
				int len = 0;
				byte[] buffer = new byte[1024];
				// response的输出流
				OutputStream out = response.getOutputStream();
				try {
					// Copies in 1 KB chunks until read returns -1 at end of stream; the input
					// stream is closed in finally even if writing fails.
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					out.close();
				} finally {
					in.close();
				}
				logger.debug("下载文件：【{}】结束...", genFileName);
	    	} 
		} catch (InvocationTargetException e2) {
			if (logger.isErrorEnabled()) {
				logger.error(e2.toString());
			}
			ScubeResponse scubeResponse = new ScubeResponse();
			if (e2.getTargetException() instanceof ScubeBizException) {
				ScubeBizException bizE = (ScubeBizException) e2.getTargetException();
				scubeResponse
						.setRegResponseCode(bizE.getRegResponseCode() == null ? RegResponseCode.EXCEPTION : bizE.getRegResponseCode());
				scubeResponse.setRegMessage(bizE.getMessage());
				scubeResponse.setException(bizE);
			} else {
				scubeResponse.setRegResponseCode(RegResponseCode.EXCEPTION);
				scubeResponse.setRegMessage(e2.getMessage());
				scubeResponse.setException(e2);
			}
			try {
				OutputStream os = response.getOutputStream();
				os.write(ScubeJsonUtil.handler(scubeResponse).getBytes(Charset.forName("UTF-8")));
				os.close();
			} catch (IOException e1) {
				if(logger.isErrorEnabled()){
					logger.error(e1.toString());
				}
			}
		} catch (Exception e) {
			if(logger.isErrorEnabled()){
				logger.error(e.toString());
			}
			ScubeResponse scubeResponse = new ScubeResponse(RegResponseCode.EXCEPTION,"调用失败");
			try {
				OutputStream os = response.getOutputStream();
				scubeResponse.setRegMessage(e.getMessage());
				os.write(ScubeJsonUtil.handler(scubeResponse).getBytes(Charset.forName("UTF-8")));
				os.close();
			} catch (IOException e1) {
				if (logger.isErrorEnabled()) {
					logger.error(e1.toString());
				}
			}
		}
	}
    
    /**
     * 取文件名中去掉目录部分后的名称
     * @param originalFilename
     * @return
     */
    private static String getBaseName(String originalFilename) {
    	// A null name yields "", which upload then rejects as invalid.
    	if (originalFilename == null) {
    		return "";
    	}
    	// Takes the later of the last '/' and the last '\', so "dir/sub\a.txt" gives "a.txt"; with
    	// neither, idx is -1 and the whole name is kept.
    	int idx = Math.max(originalFilename.lastIndexOf('/'), originalFilename.lastIndexOf('\\'));
    	return originalFilename.substring(idx + 1);
    }
    
    /**
     * 组装属性参数
     * @param request
     * @return
     */
    private Map<String ,String> getParameterMap(HttpServletRequest request){
    	Map<String ,String> map = new HashMap<String,String>();
    	Enumeration<String> enums = request.getParameterNames();
    	String param = null;
    	while(enums.hasMoreElements()){
    		param = enums.nextElement();
    		if(!GENFILENAME.equals(param) && !CALLBACK.equals(param)){
    			// getParameter returns only the first value of a multi-valued parameter.
    			map.put(param,request.getParameter(param));
    		}
    	}
    	return map;
    }
    
    /**
     * Collects the resolved properties of every PropertyResourceConfigurer in the parent context
     * into the static properties map. It then takes scube.tmpFilePath from there when that key is
     * set and non-empty. With putAll, a configurer processed later overwrites keys of earlier
     * ones. Because the map is static, every instance shares it.
     */
    @PostConstruct
	public void getSpringProperties() {
    	ApplicationContext actx = ctx.getParent();
    	if(actx==null){
    		// Without a parent context no properties are loaded and this fixed directory is used.
    		this.tmpFilePath="/apps/tmp/scube/";
    		return;
    	}
    	String[] postProcessorNames = actx.getBeanNamesForType(BeanFactoryPostProcessor.class);
    	for (String ppName : postProcessorNames) {
    		BeanFactoryPostProcessor beanProcessor = actx.getBean(ppName, BeanFactoryPostProcessor.class);
    		if (beanProcessor instanceof PropertyResourceConfigurer) {
    			PropertyResourceConfigurer ppc = (PropertyResourceConfigurer) beanProcessor;
    			try {
    				// mergeProperties is protected on PropertiesLoaderSupport, so it is looked up
    				// there and made accessible before it can be invoked on the configurer.
    				Method mergeProperties = PropertiesLoaderSupport.class.getDeclaredMethod("mergeProperties");
    				mergeProperties.setAccessible(true);
    				Properties props = (Properties) mergeProperties.invoke(ppc);// 获取配置文件内容

    				Method convertProperties = PropertyResourceConfigurer.class.getDeclaredMethod("convertProperties",
    						Properties.class);
					convertProperties.setAccessible(true);
					// Applies the configurer's own value conversion to props before they are
					// merged into the shared map.
					convertProperties.invoke(ppc, props);// 转换属性占位符
					properties.putAll(props);
				} catch (Exception e) {
					// A configurer that fails is logged and skipped; the rest are still read.
					if(logger.isErrorEnabled()){
						logger.error(e.toString());
					}
				}
    		}
    	}
    	// When the key is missing or empty, the system temporary directory from the field
    	// initializer stays in use.
    	if ((properties.getProperty(this.TMP_FILE_PATH_ALIAS)!=null)&&(!"".equals(properties.getProperty(this.TMP_FILE_PATH_ALIAS)))) {
		this.tmpFilePath = properties.getProperty(this.TMP_FILE_PATH_ALIAS);
		}
    	
    }
	
    public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	public String getTmpFilePath() {
		return tmpFilePath;
	}

	public void setTmpFilePath(String tmpFilePath) {
		this.tmpFilePath = tmpFilePath;
	}

	/**
	 * Reads from the static map filled by getSpringProperties; returns null for keys never loaded.
	 */
	private static String getProperty(String propertyName) {
		return properties.getProperty(propertyName);
	}

	/**
	 * Copies the loaded scube.tmpFilePath value as it is, without the non-empty check
	 * getSpringProperties applies.
	 */
	public void setTmpFilePath() {
		this.tmpFilePath = getProperty("scube.tmpFilePath");
	}

}
