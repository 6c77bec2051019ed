/*
 * Offers string helpers: null-to-empty substitution, GZIP-plus-Base64 compression and its inverse,
 * evaluation of a SQL-like comparison operator against a string value, and a capped preview of a
 * set joined with "、". The methods are stateless and independent of one another. compress and
 * uncompress form a pair, since uncompress expects Base64 text of GZIP data that decodes as UTF-8.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

/** 
* <p>字符串工具相关操作类</p> 
*/
public class StrUtil {
	//日志句柄
	private static final Log log = LogFactory.getLog(StrUtil.class);
	
	/**
	 * 空值替换：null 替换为 ""
	 * @param text
	 * @return
	 */
	public static String nullAbleStr(String text) {
		return Optional.ofNullable(text).orElse("");
	}
	
	/*
	 * 压缩 String
	 * @param text
	 * @return
	 */
	public static String compress(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		
		// Closing the GZIP stream in finally writes the trailer, so out holds complete GZIP data
		// only after that block runs. This is why the Base64 encoding happens after it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.error("StrUtil.compress error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		} finally {
			if (gzip != null) {
				try {
					gzip.close();
				} catch (Exception e) {
					log.error("StrUtil.compress gzip close error", e);
				}
			}
		}
		return new String(Base64.encodeBase64(out.toByteArray()),StandardCharsets.UTF_8);
	}
	
	/*
	 * 解压缩 String
	 * @param text
	 * @return
	 */
	public static String uncompress(String text) {
		// Only null is passed through. An empty string decodes to zero bytes, so the
		// GZIPInputStream constructor fails to read a header and the error surfaces as
		// KDBizException, unlike compress, which returns "" unchanged.
		if (text == null) {
			return null;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream byteIn = null;
		GZIPInputStream gzipIn = null;
		
	    byte[] compressed = null;
	    String decompressed = null;
		
		try {
			compressed = Base64.decodeBase64(text);
			byteIn = new ByteArrayInputStream(compressed);
			gzipIn = new GZIPInputStream(byteIn);
			
			byte[] buffer = new byte[1024];
			int count = -1;
			// Reads 1024 bytes at a time until read returns -1, accumulating the whole
			// decompressed text in memory before decoding it as UTF-8.
			while ((count = gzipIn.read(buffer)) != -1) {
				out.write(buffer,0,count);
			}
			decompressed = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("StrUtil.uncompress error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		} finally {
			if (gzipIn != null) {
				try {
					gzipIn.close();
				} catch (Exception e) {
					log.error("StrUtil.uncompress ginzip close error", e);
				}
			}
			if(byteIn != null){
				try {
					byteIn.close();
				} catch (Exception e) {
					log.error("StrUtil.uncompress in close error", e);
				}
			}
			if(out != null){
				try {
					out.close();
				} catch (Exception e) {
					log.error("StrUtil.uncompress out close error", e);
				}
			}
		}
		return decompressed;
	}
	
	
	/**
	 * String fieldValue 值比较
	 * @param fieldValue
	 * @param compareOp
	 * @param value
	 * @return
	 */
	public static boolean matchV(String fieldValue,String compareOp,Object value) {
		//自定义拓展：ftlike| not like->contains；like->contains、startWith、endWith
		if ("ftlike".equals(compareOp)) {
			// The value must be a CharSequence, and fieldValue must be non-null, as in every
			// contains or equals branch below.
			return fieldValue.contains((CharSequence)value);
		} else if("like".equals(compareOp) && String.valueOf(value).startsWith("%") == String.valueOf(value).endsWith("%")){
			// Every '%' is removed, so "%ab%" (or "ab") becomes a containment test for "ab"; a
			// pattern anchored at one end only, "%ab" or "ab%", goes to the branch below.
			value = String.valueOf(value).replace("%","");
			return fieldValue.contains((CharSequence)value);
		}else if("not like".equals(compareOp)){
			// The first and last characters are dropped on the assumption that the value looks
			// like "%ab%". Any other shape is cut the same way, so "ab" is tested as "" and the
			// method returns false.
			return !fieldValue.contains(((String) value).substring(1,((String) value).length()-1));
		}else if("like".equals(compareOp)) {
			String valueStr = String.valueOf(value);
			int likeIndex = valueStr.indexOf("%");
			// Only one-sided patterns reach this point. "%ab" matched against "xab" compares the
			// last 2 characters "ab" and returns true, and a field shorter than the pattern
			// returns false before substring could fail.
			if (0 == likeIndex){//%value，endStart
				String endStr = valueStr.substring(1,valueStr.length());
				int fieldVLen = fieldValue.length();
				int endStrLen = endStr.length();
				if(fieldVLen < endStrLen){
					return false;
				}
				String fieldVEndStr = fieldValue.substring(fieldVLen - endStrLen,fieldVLen);
				return fieldVEndStr.equals(endStr);
			}else{//value%，startEnd
				// The value is taken to end in '%'. For "ab%", startStr is "ab" and the first two
				// characters of the field are compared.
				String startStr = ((String) value).substring(0,valueStr.length()-1);
				int fieldVLen = fieldValue.length();
				int startStrLen = startStr.length();
				if(fieldVLen < startStrLen){
					return false;
				}
				String fieldVStartStr = fieldValue.substring(0,startStrLen);
				return fieldVStartStr.equals(startStr);
			}
		}else if("=".equals(compareOp)
				&& value instanceof QEmptyValue){
			// Must stay ahead of the plain "=" branch so that an empty-value marker is compared by
			// emptiness instead of by equals.
			return StringUtils.isEmpty(fieldValue);
		}else if("is not null".equals(compareOp)){
			return StringUtils.isNotEmpty(fieldValue);
		}else if("=".equals(compareOp)){
			return fieldValue.equals(value);
		}else if("!=".equals(compareOp)){
			return !fieldValue.equals(value);
		}
		// Any operator not listed, such as ">", is treated as no match.
		return false;
	}
	
	/**
	 * 提取前N个数字
	 * @param items
	 * @param limit
	 * @return
	 */
	public static StringBuilder wrapNumericTips(Set<String> items,int limit) {
		int size = items.size();
		StringBuilder numberSetStr = new StringBuilder();
		// When the set fits within limit, all items are joined with no suffix. For example, 3
		// items with limit 3 give "a、b、c".
		if(limit >= size) {
			numberSetStr.append(String.join("、",items));
		}else {
			// Takes the first limit items in the set's iteration order. Collecting them into a new
			// Set can change the joined order, and "......" marks that items were left out.
			items = items .stream().limit(limit) .collect(Collectors.toSet());
			numberSetStr.append(String.join("、",items));
			numberSetStr.append("......");
		}
		return numberSetStr;
	}



}
