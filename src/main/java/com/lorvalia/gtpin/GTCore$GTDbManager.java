package com.lorvalia.gtpin;

import com.garletra.android.framework.tm.core.TmCore;
import com.garletra.android.framework.tm.core.inf.ITmEncryptDecrypt;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

public class GTCore$GTDbManager extends TmCore.TmDbManager 
{
	final GTCore gtCore;

    SEFileAccess seFile = null;
    public GTCore$GTDbManager( GTCore pCore ) {
    	pCore.super();
    	gtCore = pCore;
    }

	@Override
    public String GetDeviceID() throws TmException
    {
		if( GTCore.DEBUG_MODE )
			Logger.i(GTCore.logTag, "Inside GTDbManager, GetDeviceID()");
        String result = mDevicesElement.getAttribute("DeviceId");
        if( result.length() == 0 ) { //derive from the card serial number
        	result = new String( GTCore.bytesToHex( gtCore.mSerialNumber ) );
        	if(result.length() > 0) {
	            mDevicesElement.setAttribute("DeviceId", result);
	            this.flush(true);
        	}else {
				if( GTCore.DEBUG_MODE )
					Logger.e(GTCore.logTag, "No serialNumber on card, maybe it's not GT FIDO card !");
				return result;
        	}
        }
		if( GTCore.DEBUG_MODE )
			Logger.i(GTCore.logTag, "Inside GTDbManager, GetDeviceID(), deviceID= " + result);
        return result;
    }
	
	@Override
    public void LoadEncFile(String aDBFilePath) throws TmException
    {
		if( GTCore.DEBUG_MODE ) Logger.w(GTCore.logTag, "Inside GTCore LoadEncFile(), got aDBFilePath = "+aDBFilePath+"... but we're using fileID now ..." );
        
    	byte[] mSEFileContent;
    	InputStream dbInputStream = null;
		DocumentBuilderFactory docFactory;
		DocumentBuilder docBuilder; 

        try
        { 
        	if( this.seFile == null ) {
        		Logger.e(GTCore.logTag, "got mSEFile null, something is wrong !!" );
        		throw new TmException(TmError.Error.BAD_TOKEN, "in LoadEncFile, cannot access SEFile: "+aDBFilePath);
        	}
            if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "mSEFile instance != null, calling its getContent() ..." );
        	
        	mSEFileContent = seFile.getContent();
        	if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "mSEFile.getContent() returned byte[] length == "+mSEFileContent.length );
        	
    		docFactory = DocumentBuilderFactory.newInstance();
    		docBuilder = docFactory.newDocumentBuilder();
    		dbInputStream = new ByteArrayInputStream( mSEFileContent );

            mDocument = docBuilder.parse( dbInputStream );

        } 
        catch (IOException e) 
        {
			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "IOException ! ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "will null the mSEFile and mGTDBFile ...");
			seFile = null;
			gtCore.dbFile = null;
            throw new TmException(TmError.Error.BAD_TOKEN, "in LoadEncFile, cannot do getContent() !");
        }         
        catch (NullPointerException ee) 
        {
			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "NullPointerException ! ... TmDbManager.LoadEncFile( "+ ee.getMessage() +" )");
			if( GTCore.DEBUG_MODE ) Logger.w(GTCore.logTag, "null pointer is possible when bytes==empty since we clean XMLdb in debug version for testing purpose, should be fine for now ...");
			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, ee );
        } 
        catch (ParserConfigurationException e) 
        {
            Logger.e(GTCore.logTag, "ParserConfigurationException ! ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
            Logger.e(GTCore.logTag, e );
        } 
        catch (SAXException e) 
        {
            Logger.e(GTCore.logTag, "SAXException ! ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
            Logger.e(GTCore.logTag, e );
            throw new TmException(TmError.Error.BAD_TOKEN, "in LoadEncFile, cannot parse the content of SEFile: "+aDBFilePath);
        } 
        finally
        {
        	if( dbInputStream != null ) {
        		try {
        			dbInputStream.close();
        		} catch (IOException e) {
        			Logger.e(GTCore.logTag, "2nd Exception in LoadEncFile finally() ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
        			Logger.e(GTCore.logTag, e );
        		}
        	}
        }
    }
    
	@Override
    protected void SaveEncFile(String aDbFilePath) throws TmException {
        if(GTCore.DEBUG_MODE) Logger.w(GTCore.logTag, "Inside GTCore SaveEncFile(), got aDbFilePath = "+aDbFilePath +"... but we're using fileID now ..." );

        String saveXmlStr = "";
        try
		{
        	//	generate file content
        	Transformer transformer = TransformerFactory.newInstance().newTransformer();
        	DOMSource source = new DOMSource( mDocument );
        	StringWriter writer = new StringWriter();
        	StreamResult result = new StreamResult(writer);

        	try
        	{
        		transformer.transform(source, result);
        	}
        	catch (TransformerException e)
        	{
        		e.printStackTrace();
        		throw new TmException(TmError.Error.FAILURE, "in SaveEncFile, cannot serialize the db !");
        	}
        	saveXmlStr = writer.toString();
				
			byte[] out = saveXmlStr.getBytes();
				
			if( this.seFile == null  ) {
				Logger.e(GTCore.logTag, "got mSEFile null, something is wrong !!" );
				throw new TmException(TmError.Error.BAD_TOKEN, "in SaveEncFile, cannot access SEFile: "+aDbFilePath);
			}
				
			if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "mSEFile instance != null, calling its writeContent() ..." );

            int nRet = this.seFile.writeContent( out );
            if (nRet != 0)
			{
                if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "calling mSEFile.writeContent( err, returned = "+nRet+", check LogCat output !");
            }else {
                if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "calling mSEFile.writeContent( returned OK ! ");
            }
		}
		catch (IOException e)
		{
			throw new TmException(TmError.Error.BAD_TOKEN, "in SaveEncFile, cannot do writeContent() !");
		}
        catch (TransformerException e)
        {
            Logger.e(GTCore.logTag, "TmDbManager.SaveEncFile( "+ e.getMessage() +" )");
            Logger.e(GTCore.logTag, e );
        }      
    }
	
	@Override
	public void dbInitialize( final String aDbFilePath, ITmEncryptDecrypt xmlEncryptDecrypt ) throws TmException {
		
		if( GTCore.DEBUG_MODE ) Logger.i(GTCore.logTag, "GTDbManager.dbInitialize( aDbFilePath = "+aDbFilePath+" ), calling super.dbInitialize()");
		
		super.dbInitialize(aDbFilePath, xmlEncryptDecrypt);

		if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "GTDbManager.dbInitialize() new a SEFileAccess with aDbFilePath = "+aDbFilePath );

		if( gtCore.dbFile == null ) {
			if( GTCore.DEBUG_MODE ) Logger.w(GTCore.logTag, "GTDbManager.dbInitialize(), mGTDBFile==null ... It's very likely the card is missing when service started, or GTCore just starated from constructor !!" );
			try {
				gtCore.dbFile = new SEFileAccess(Integer.valueOf(aDbFilePath));
				gtCore.dbFile.checkExistAndInit();
				seFile = gtCore.dbFile;
			} catch (FileNotFoundException e) {
				Logger.e(GTCore.logTag, "Got FileNotFoundException when new SEFileAccess("+aDbFilePath+"), shouldn't happen here ...");
	        	Logger.e(GTCore.logTag, e);
	        	gtCore.dbFile = null;
			}catch(IOException e){
				Logger.e(GTCore.logTag, "Got IOException when new SEFileAccess("+aDbFilePath+")");
	        	Logger.e(GTCore.logTag, e);
	        	gtCore.dbFile = null;
			}		

		} else {
			if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "GTDbManager.dbInitialize(), mGTDBFile!=null, good, just use if for db init ..." );
			seFile = gtCore.dbFile;
		}        
	}

    @Override
    public void dbUnInitialize()
    {
		if( GTCore.DEBUG_MODE ) Logger.i(GTCore.logTag, "GTDbManager.dbUnInitialize(), calling super.dbUnInitialize() ..." );
        super.dbUnInitialize();
        gtCore.mTokenId = null;
    }
	
}
