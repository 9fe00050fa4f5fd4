/*
 * Checks the Excel export endpoint end to end: users are added through the service gateway, then
 * exported, and the resulting workbook is read back with jxl. The tests cover column headers,
 * query filtering, writing into a template's first sheet, the template directory rule and a
 * refused transCode.
 */
package com.melvavio.sample.website.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class ExportControllerTest extends AbstractControllerTest {

	private MockHttpServletResponse export(String transCode, String queryCondition, String excelTemplate)
			throws Exception {
		// Column definitions map each record field (egName) to its header text (zhName); the value
		// is URL-encoded by hand because it goes into the query string.
		String title = URLEncoder.encode("[{\"egName\":\"name\",\"zhName\":\"姓名\"},{\"egName\":\"age\",\"zhName\":\"年龄\"}]",
				"UTF-8");
		return mvc.perform(get("/export/excel?title=" + title).param("transCode", transCode)
				.param("queryCondition", queryCondition).param("genFileName", "users").param("excelTemplate", excelTemplate)).andReturn().getResponse();
	}

	private String[][] rows(MockHttpServletResponse response) throws Exception {
		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet(0);
		// Reads the first two columns of every row of sheet 0, header row included.
		String[][] rows = new String[sheet.getRows()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new String[] { sheet.getCell(0, i).getContents(), sheet.getCell(1, i).getContents() };
		}
		return rows;
	}

	@Test
	public void serviceRowsAreWrittenUnderTheirHeaders() throws Exception {
		call("/userService_add", "{\"name\":\"张三\",\"age\":30}");
		call("/userService_add", "{\"age\":40,\"name\":\"李四\"}");

		MockHttpServletResponse response = export("userService/query", "{}", "");
		assertEquals("attachment;fileName=users.xls", response.getHeader("Content-Disposition"));
		// Header row first, then the records in the order they were added.
		assertArrayEquals(new String[][] { { "姓名", "年龄" }, { "张三", "30" }, { "李四", "40" } }, rows(response));

		// The condition {"name":"李四"} keeps only records whose fields equal every entry.
		assertArrayEquals(new String[][] { { "姓名", "年龄" }, { "李四", "40" } },
				rows(export("userService/query", "{\"name\":\"李四\"}", "")));
	}

	@Test
	public void rowsGoIntoTheTemplatesFirstSheet() throws Exception {
		new File("target/test-store").mkdirs();
		File template = new File("target/test-store/template.xls");
		WritableWorkbook book = Workbook.createWorkbook(template);
		// Marks column 2 of row 0 so the test can see the template's own content survive the
		// export.
		book.createSheet("模版", 0).addCell(new Label(2, 0, "备注"));
		book.write();
		book.close();
		call("/userService_add", "{\"name\":\"张三\",\"age\":30}");

		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(export("userService/query", "{}",
				template.getPath()).getContentAsByteArray())).getSheet(0);
		assertEquals("模版", sheet.getName());
		assertEquals("备注", sheet.getCell(2, 0).getContents());
		// Data rows start at row 1, under the headers in row 0.
		assertEquals("张三", sheet.getCell(0, 1).getContents());

		// A template path that does not exist yields an empty body.
		assertEquals(0, export("userService/query", "{}", "target/test-store/no-such.xls").getContentAsByteArray().length);
		// 文件存放目录之外的模版不被读取
		File outside = new File("target/template.xls");
		template.renameTo(outside);
		assertEquals(0, export("userService/query", "{}", outside.getPath()).getContentAsByteArray().length);
	}

	@Test
	public void malformedTransCodeIsRefused() throws Exception {
		assertArrayEquals("transCode：【userService】，无法执行".getBytes(),
				export("userService", "{}", "").getContentAsByteArray());
	}
}
