/*
 * Turns the result of a named service method into an .xls download. The transCode parameter, in
 * the form service/method, picks a bean and a method that ReflectUtil invokes with the raw
 * queryCondition string. The title parameter is a URL-encoded JSON list of egName/zhName pairs. It
 * fixes both the header row and which result fields become columns. writeSheet serializes each
 * result record to JSON and back into a map, then places matching fields under their header
 * position. An optional template workbook inside the configured store directory seeds the output
 * sheet.
 */
package com.melvavio.sample.website.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvavio.base.common.beans.Page;
import com.melvavio.scube.client.ScubeClientProxy;
import com.melvavio.scube.client.web.BaseController;
import com.melvavio.scube.common.ScubeClientConfig;
import com.melvavio.scube.exception.ScubeBizException;
import com.melvavio.scube.util.BeanHelper;
import com.melvavio.scube.util.ReflectUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 导出Excel操作
 */
@Controller
@RequestMapping("/export")
public class ExportController extends BaseController {

	private static final Logger logger = LoggerFactory
			.getLogger(ExportController.class);
			
	/**
	 * 导出Excel
	 * 参数: transCode 导出Grid数据的transcode
	 *        title 导出的Grid的title列表
	 *        queryCondition Grid的查询条件
	 *        excelTemplate Excel模版路径
	 *        genFileName 导出的文件名
	 */
    @RequestMapping("excel")
    public void exportXls(HttpServletRequest request, HttpServletResponse response) {
    	try {
			// The encoding has to be set before the first getParameter call, or non-ASCII
			// parameter values are decoded with the container default.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			logger.error(e1.getMessage(), e1);
		}
		
    	String transCode = request.getParameter("transCode");
		String excelTemplate = request.getParameter("excelTemplate");
		String columnTitle = request.getParameter("title");
		String queryCondition = request.getParameter("queryCondition");
		WritableWorkbook book = null;
		WritableSheet sheet = null;
		Workbook workbook = null;
		ServletOutputStream out = null;
    	
    	try {
			String genFileName = request.getParameter("genFileName");
			// A missing or empty genFileName falls back to "test", so the browser saves test.xls.
			if (genFileName == null || genFileName.length() == 0) {
				genFileName = "test";
			}
			response.setContentType("application/vnd.ms-excel");
			// The whole name, extension included, is URL-encoded so non-ASCII names survive in the
			// header; URLEncoder turns spaces into '+'.
			response.setHeader("Content-Disposition", "attachment;fileName="
					+ URLEncoder.encode(genFileName + ".xls", "UTF8"));
			// Headers are set before the stream is taken, because the workbook below writes
			// straight into this stream.
			out = response.getOutputStream();
			if (StringUtils.isNotBlank(excelTemplate)) {
				// The canonical form resolves ".." and links, so the check below compares real
				// locations; Path.startsWith compares whole name elements, so /data/store2/x.xls
				// is not inside /data/store.
				File excelTemplateFile = new File(excelTemplate).getCanonicalFile();
				// 模版须在文件存放目录之内, 目录之外的与不存在的同样对待
				String storeFilePath = ((ScubeClientConfig) BeanHelper.getBean("scubeClientConfig")).getStoreFilePath();
				if (!excelTemplateFile.exists()
						|| !excelTemplateFile.toPath().startsWith(new File(storeFilePath).getCanonicalPath())) {
					throw new ScubeBizException("传入的模版【" + excelTemplate
							+ "】不存在");
				}
				workbook = Workbook.getWorkbook(excelTemplateFile);
			}
			
			if (workbook == null) {
				book = Workbook.createWorkbook(out);
				sheet = book.createSheet("sheet1", 0);
			} else {
				// 新的设置: 不沿用模版读出的writeAccess(按平台编码写出时会超出记录长度)
				book = Workbook.createWorkbook(out,
						workbook, new WorkbookSettings());
				sheet = book.getSheet(0);
			}
	    	
			logger.debug("导出xls开始...");
			if (columnTitle != null) {
				columnTitle = URLDecoder.decode(columnTitle,"UTF-8");
			}
			// 用于保存Grid的列的名字与中文名称之间的关系
			LinkedHashMap<String, String> columnMap = new LinkedHashMap<String, String>();
			List<String> gridTitleList = new ArrayList<String>();
			if(columnTitle != null) {
				// Each element needs both egName and zhName. The LinkedHashMap keeps list order; a
				// repeated egName keeps its first position but takes the later zhName.
				List<JSONObject> list = (List<JSONObject>) JSON
					.parseObject(columnTitle, List.class);
				for (JSONObject title : list) {
					columnMap.put(title.get("egName").toString(), title.get("zhName")
							.toString());
				}
			}
			
			// The empty default makes a null transCode fail the length check below.
			String[] siData=new String[]{};
			if (transCode != null) {
				siData = transCode.split("/");
			}
			int headerColumn = 0;
			// 写入列名
			if(!columnMap.isEmpty()) {
				// Header cells go in row 0, and gridTitleList index equals column:
				// [{egName:"id"},{egName:"name"}] puts id in column 0 and name in column 1.
				Iterator iterator = columnMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					gridTitleList.add(key);
					Label label = new Label(headerColumn, 0, columnMap.get(key));
					sheet.addCell(label);	
					headerColumn++;
				}
			}
			
			int row = 0;
			// Exactly one separator is accepted: "userService/list" gives 2 parts; "a", "a/b/c"
			// and "a/" (trailing empty part dropped by split) do not.
			if (siData.length != 2) {
				if (logger.isErrorEnabled()) {
					logger.error("transCode：【" + transCode + "】，transCode格式错误...");
				}
				// The message uses the platform default charset on a response already typed as
				// Excel. The workbook is never written, and finally still closes out.
				OutputStream os = response.getOutputStream();
				os.write(("transCode：【" + transCode + "】，无法执行").getBytes());
				os.close();
				return;
			} else {
				logger.debug("transCode：【{}】执行...", transCode);
				String serviceName = siData[0];
				String methodName = siData[1];

				// The "&" prefix makes Spring return the factory bean itself, which is read here
				// as a ScubeClientProxy to get the target interface name.
				String interfaceName = ((ScubeClientProxy) BeanHelper.getBean("&"+serviceName)).getTargetClass();
				Object results = ReflectUtil.getInvokeMethodReturn(interfaceName, methodName, BeanHelper.getBean(serviceName),queryCondition);
				// 写入查询结果
				if (results != null) {
					// 返回的结果是一个集合
					if (results instanceof Collection<?>) {
						Collection resultCollection = (Collection) results;
						if (resultCollection.size() > 0) {
							Iterator iterator = resultCollection.iterator();
							while (iterator.hasNext()) {
								// Row is incremented before each write, so data starts at row 1
								// under the header.
								row++;
								writeSheet(iterator.next(), row, gridTitleList,
										sheet);
							}
						}
					} else if (!(results.getClass().isArray())) {
						// 返回的结果是一个Page对象
						if (results instanceof Page) {
							Page p = (Page) results;
							List pList = p.getRecords();
							if (pList != null && !pList.isEmpty()) {
								Iterator iterator = pList.iterator();
								while (iterator.hasNext()) {
									row++;
									writeSheet(iterator.next(), row,
											gridTitleList, sheet);
								}
							}
						} else {
							// Any other single object becomes the one data row, at row 1.
							row++;
							writeSheet(results, row, gridTitleList,
									sheet);
						}
					}
				}
				// write must come before close; it is what serializes the workbook into out.
				book.write();
				book.close();
				out.flush();
			}
    	} catch (Exception e) {
    		logger.error(e.getMessage(), e);
			// 导出失败: 尚未写出时回答错误状态, 而不是成功的空表
			if (!response.isCommitted()) {
				// reset drops the Excel content type and attachment header as well as any buffered
				// bytes.
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
    }
    
	// 填充单元格数据。
	private void writeSheet(Object targetObj, int row,
			List<String> gridTitleList, WritableSheet sheet)
			throws RowsExceededException, WriteException {
		// The fastjson round trip exposes the object's properties as a map. Only keys found in
		// gridTitleList are written, in the column equal to their index. For gridTitleList
		// [id,name] and record {name:"A",age:3}, "A" goes to column 1 and age is ignored.
		Map fieldMap = JSON.parseObject(JSON.toJSONString(targetObj),
				Map.class);
		Iterator fieldIterator = fieldMap.keySet().iterator();
		while (fieldIterator.hasNext()) {
			String key = fieldIterator.next().toString();
			if (gridTitleList.contains(key)) {
				Label label = new Label(gridTitleList.indexOf(key), row,
						fieldMap.get(key).toString());
				sheet.addCell(label);
			}

		}
	}

	    
}
