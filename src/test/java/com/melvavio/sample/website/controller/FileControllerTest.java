/*
 * Tests upload and download through the file controller, with and without a callback to the file
 * service. It also covers the controller's error answers and checks that callbacks reach only the
 * file service.
 */
package com.melvavio.sample.website.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

public class FileControllerTest extends AbstractControllerTest {

	/**
	 * UTF-8 bytes with Chinese text, compared byte for byte after download.
	 */
	private static final byte[] A = "a的内容".getBytes(StandardCharsets.UTF_8);

	@Autowired
	private FileController fileController;

	private List<String> upload(String callback, MockMultipartFile other) throws Exception {
		MockMultipartHttpServletRequestBuilder request = multipart("/file/upload");
		request.file(new MockMultipartFile("file", "a.txt", null, A)).file(other);
		if (callback != null) {
			// The name "../x.txt" checks that only the base name x.txt is kept.
			request.file(new MockMultipartFile("file", "../x.txt", null, "x".getBytes())).param("callback", callback);
		}
		JSONObject answer = JSON.parseObject(mvc.perform(request).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8));
		assertEquals("SUCCESS", answer.getString("regResponseCode"));
		// The value arrives as URL-encoded JSON text, so it is decoded before parsing.
		return JSON.parseArray(URLDecoder.decode(answer.getString("value"), "UTF-8"), String.class);
	}

	@Test
	public void uploadedFilesAreStoredAndDownloaded() throws Exception {
		// Names come back in upload order, and ../x.txt is stored as x.txt.
		assertEquals(Arrays.asList("a.txt", "b.txt", "x.txt"), upload("fileOperateService/upload",
				new MockMultipartFile("file", "b.txt", null, "b".getBytes())));

		MockHttpServletResponse response = mvc.perform(get("/file/download").param("callback",
				"fileOperateService/download").param("fileName", "a.txt").param("genFileName", "copy.txt"))
				.andReturn().getResponse();
		assertArrayEquals(A, response.getContentAsByteArray());
		// genFileName sets the attachment name independently of the stored name.
		assertEquals("attachment;filename=copy.txt", response.getHeader("content-disposition"));
	}

	@Test
	public void uploadWithoutCallbackAnswersPathsUnderTmpFilePath() throws Exception {
		List<String> paths = upload(null, new MockMultipartFile("file", "empty.txt", null, new byte[0]));
		// Two files were sent but only one path came back, so the empty file is skipped.
		assertEquals(1, paths.size());
		assertTrue(paths.get(0), paths.get(0).startsWith("target/test-tmp/") && paths.get(0).endsWith("/a.txt"));

		// 不以/结尾的临时目录(如 java.io.tmpdir)
		fileController.setTmpFilePath("target/test-tmp");
		paths = upload(null, new MockMultipartFile("file", "empty.txt", null, new byte[0]));
		assertTrue(paths.get(0), paths.get(0).startsWith("target/test-tmp/"));
	}

	@Test
	public void downloadErrors() throws Exception {
		// Without a callback the answer is plain text, not JSON.
		assertArrayEquals("callback：【null】，无法执行".getBytes(), mvc.perform(get("/file/download")
				.param("fileName", "a.txt")).andReturn().getResponse().getContentAsByteArray());

		JSONObject answer = JSON.parseObject(mvc.perform(get("/file/download").param("callback",
				"fileOperateService/download").param("fileName", "not-stored.txt")).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8));
		// A missing stored file gives the file service's BIZ_EXCEPTION, with the file name in the
		// message.
		assertEquals("BIZ_EXCEPTION", answer.getString("regResponseCode"));
		assertTrue(answer.getString("regMessage").contains("not-stored.txt"));

		// 回调只限文件服务
		mvc.perform(get("/file/download").param("callback", "userService/add").param("name", "张三"));
		// The refused call must not have added a user; the query proves it.
		assertFalse(call("/userService_query", "{}").contains("张三"));
	}
}
