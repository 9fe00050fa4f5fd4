/*
 * Spring controller that takes every HTTP path under "/", turns the servlet request into a
 * ScubeRequest through the inherited bulidScubeRequest, sends it through a ScubeClientCaller and
 * writes the result as UTF-8 JSON. Before the call it may fill in a missing interface name from a
 * Spring factory bean and a missing timeout from ScubeClientConfig. Any failure is turned into a
 * ScubeResponse carrying a response code and message, and written the same way.
 * setApplicationContext must run before any request, because preCall reads the applicationContext
 * and config fields it sets.
 */
package com.melvavio.sample.website.controller;

import com.melvavio.scube.client.ScubeClientCaller;
import com.melvavio.scube.client.ScubeClientCallerFactory;
import com.melvavio.scube.client.ScubeClientProxy;
import com.melvavio.scube.client.enums.RegResponseCode;
import com.melvavio.scube.client.model.ScubeRequest;
import com.melvavio.scube.client.model.ScubeResponse;
import com.melvavio.scube.client.web.BaseController;
import com.melvavio.scube.common.ScubeClientConfig;
import com.melvavio.scube.exception.ScubeAbstractException;
import com.melvavio.scube.exception.ScubeBizException;
import com.melvavio.scube.exception.ScubeFrameworkException;
import com.melvavio.scube.exception.ScubeServiceException;
import com.melvavio.scube.exception.ScubeTransportException;
import com.melvavio.scube.util.ScubeJsonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/")
public class HttpController extends BaseController implements ApplicationContextAware {

  private static final Logger logger = LoggerFactory.getLogger(HttpController.class);

  private ApplicationContext applicationContext;
  private ScubeClientConfig config;

  @RequestMapping("/**")
  public void preCall(HttpServletRequest request, HttpServletResponse response) {

    if (logger.isInfoEnabled()){
        logger.info("HTTP 调用开始: {}", request.getRequestURL());
    }

    // OPTIONS requests return before the output stream is opened, so nothing is written to the
    // body.
    if (request.getMethod().equals(RequestMethod.OPTIONS.toString())) {
      if (logger.isWarnEnabled()) {
        logger.warn("HTTP RequestMethod OPTIONS not support");
      }
      return;
    }
    
    // The stream is opened before the main try so that both the success and the error path write
    // to the same stream; if it cannot be opened, nothing can be sent and the method returns.
    OutputStream output = null;
    try {
      output = response.getOutputStream();
    }catch (IOException e){
        if (logger.isErrorEnabled()){
          logger.error(e.getMessage(),e);
        }
        return;
    }
    
    long startTime = System.currentTimeMillis();
    String responseText = "";

    ScubeRequest scubeRequest = null;
    ScubeResponse scubeResponse = null;

    try {
      scubeRequest = bulidScubeRequest(request);
      
      //1.DUBBO异步调用的超时时间=http超时时间
      //2.DUBBO的实现类转成接口名
      if (StringUtils.isBlank(scubeRequest.getInterfaceName()) || !scubeRequest.getInterfaceName().contains(".")) {
          //1. 根据serviceIdentify中的服务名找到 ApplicationContext 对应的对象
          ScubeClientProxy clientProxy = null;
          String serviceIdentify = scubeRequest.getServiceIdentify();
          // The service name is the text before the first underscore, e.g. "orderService_query"
          // gives "orderService"; with no underscore the whole identifier is used.
          String serviceName = serviceIdentify.split("_")[0];
          try {
              // The "&" prefix makes Spring return the FactoryBean itself rather than the object
              // it builds, which is why the cast to ScubeClientProxy can work; any lookup or cast
              // failure becomes a ScubeServiceException.
              clientProxy = (ScubeClientProxy) applicationContext.getBean("&" + serviceName);
              //2. 通过scubeClientProxy找到class
              scubeRequest.setInterfaceName(clientProxy.getTargetClass());
          } catch (Exception e) {
              throw new ScubeServiceException("服务: " + serviceName + " 不存在, can't found service in spring", e);
          }
      }

      // A zero or negative timeout counts as unset and takes the configured default.
      if (scubeRequest.getTimeout() <= 0) {
          scubeRequest.setTimeout(this.config.getRequestTimeout());
      }
      
      if (logger.isDebugEnabled()){
          logger.debug("SCUBEREQUEST[serviceIdentify:" + scubeRequest.getServiceIdentify() + ", data:" + scubeRequest.getBody()
          + "]");
      }

      ScubeClientCaller caller = ScubeClientCallerFactory.get();        

      scubeResponse = caller.call(scubeRequest);
      // The success path serialises with handlerWithValue, while the error path below uses
      // handler.
      responseText = ScubeJsonUtil.handlerWithValue(scubeResponse);
      try{
        // A failed write is only logged, because by then the response cannot report an error.
        output.write(responseText.getBytes(Charset.forName("UTF-8")));
        output.close();
      }catch (IOException ioe){
          if (logger.isErrorEnabled()){
            logger.error(ioe.getMessage(), ioe);
          }
      }
    } catch (Exception e) {
        if (logger.isErrorEnabled()){
            logger.error(e.getMessage(), e);
        	}
        scubeResponse = new ScubeResponse();
        // The four listed types are cast to ScubeAbstractException to reuse their own code,
        // falling back to EXCEPTION when it is null; every other exception, such as a null
        // serviceIdentify failing at split, gets EXCEPTION.
        if (e instanceof ScubeBizException 
            || e instanceof ScubeServiceException
            || e instanceof ScubeTransportException
            || e instanceof ScubeFrameworkException) 
            {
           
            RegResponseCode code = ((ScubeAbstractException)e).getRegResponseCode();
            scubeResponse.setRegResponseCode(code!=null ? code:RegResponseCode.EXCEPTION);
            scubeResponse.setRegMessage(e.getMessage());
        }else{
            scubeResponse.setRegResponseCode(RegResponseCode.EXCEPTION);
            scubeResponse.setRegMessage(e.getMessage());
        }
        
        responseText = ScubeJsonUtil.handler(scubeResponse);
        try{
          output.write(responseText.getBytes(Charset.forName("UTF-8")));
          output.close();
        }catch (IOException ioe){
            if (logger.isErrorEnabled()){
              logger.error(ioe.getMessage(), ioe);
            }
        }
        // The return still runs the finally block, so failed calls are timed too; OPTIONS requests
        // and stream-open failures return before the try and are not.
        return;
    }finally{
        if (logger.isInfoEnabled()){
            logger.info("HTTP 调用结束 : {}, 执行时间: {} ms", request.getRequestURL(),(System.currentTimeMillis()-startTime));
        }
    }
  }
  
  @Override
  public void setApplicationContext(
          ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
      // The context is also handed to ScubeClientCaller statically, so callers made by the factory
      // can reach Spring beans.
      ScubeClientCaller.setCtx(this.applicationContext);
      // Getting the config by type makes startup fail if there is no ScubeClientConfig bean or
      // more than one.
      config = this.applicationContext.getBean(ScubeClientConfig.class);    
  }

}
