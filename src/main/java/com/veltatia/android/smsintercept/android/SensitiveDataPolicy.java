package com.veltatia.android.smsintercept.android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* Example Policy File
 * <Policy>
 *  <Directory name="directory1" />
 *  <Directory name="directory1" />
 *  <FileMask name="*.cs" />
 *  <File name="third.cs" />
 * </Policy>
 */
public class SensitiveDataPolicy {
	
	List<String> mDirectories = null;
	List<String> mFileMasks = null;
	List<String> mFiles = null;
	
	public SensitiveDataPolicy() {		
		mDirectories = new ArrayList<String>();
		mFileMasks = new ArrayList<String>();
		mFiles = new ArrayList<String>();
		parseSMSPolicy();
	}
	
	public void setDirectories(List<String> directories) {
		mDirectories = directories;
	}
	
	public List<String> getDirectories() {
		return mDirectories;
	}

	public void setFileMasks(List<String> fileMasks) {
		mFileMasks = fileMasks;
	}
	
	public List<String> getFileMasks() {
		return mFileMasks;
	}

	public void setFiles(List<String> files) {
		mFiles = files;
	}
	
	public List<String> getFiles() {
		return mFiles;
	}

	private void parseSMSPolicy()
	{			
		DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not process DOCTYPE declarations or expand entities
		try {
			objDocumentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		objDocumentBuilderFactory.setExpandEntityReferences(false);
		try {
			File filePolicy = new File(SMSInterceptService.getApplicationDirectory() + "/policy.xml");
			
			DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder(); 
			Document objDocument = objDocumentBuilder.parse(filePolicy);
			Element objRoot = objDocument.getDocumentElement();
			
			mDirectories = getPolicyProperties("Directory", objRoot);
			mFileMasks = getPolicyProperties("FileMask", objRoot);
			mFiles = getPolicyProperties("File", objRoot);
			
		} catch (Exception e) {			
			SMSInterceptService.logError(e.getMessage());			
		} 
	}

	List<String> getPolicyProperties(String propertyName, Element root) {		
		List<String> propertyList = new ArrayList<String>();
		NodeList propertyNodes = root.getElementsByTagName(propertyName);
		for(int i = 0; i< propertyNodes.getLength(); i++){
			String sName = "";
			NamedNodeMap nameNodeMap = propertyNodes.item(i).getAttributes();
			for(int j=0; j<nameNodeMap.getLength(); j++){
				Node node = nameNodeMap.item(j);
				if(node.getNodeName().equalsIgnoreCase("name")){
					sName = node.getNodeValue();
					break;
				}
			}
			if (!sName.equals("")){
				propertyList.add(sName);				
			}
		}	
		return propertyList;
	}
}
