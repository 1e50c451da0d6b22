/*
 * Uploads image files as the body of an HTTP POST to a recognition service and prints or saves the
 * text reply. main runs recognizeBatchTest, which lists the JPEG files in a folder and derives a
 * .txt name for each. It then calls the three-argument vehicleRecognize, which streams the file up
 * in 2048-byte chunks and writes the UTF-8 response to that name. The two-argument overload
 * uploads one fixed file the same way but only prints the reply. All work runs on the calling
 * thread, one file after another, and any IOException is printed and that file is skipped.
 */
package com.bradetra.anjia.fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VehicleRecognizeRestApiDemo {
    public static final String TAG = VehicleRecognizeRestApiDemo.class.getSimpleName();

    /**
     * 调用图像识别云端服务器的REST API代码示例
     */
    public static void main(String[] args){
    	// 从文件夹读取
    	recognizeBatchTest();
    }

    private static void vehicleRecognize(boolean cropImage){
    	
    	try {
            String filepath = "D://E_Disk/test/vehicle_license.jpg";
            System.out.println(filepath);
            File file = new File(filepath);
            String urlString = "http://imgs3.intsig.net/icr/recognize_vehicle_license?encoding=utf8";
            // With cropImage set, crop_image=1 is added as an extra query parameter.
            if(cropImage){
                urlString += "&crop_image=1";
            }
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true); 
            con.setDoInput(true); 
            con.setRequestMethod("POST"); 
            // The header marks the body as chunked, so the upload length does not have to be known
            // in advance.
            con.setRequestProperty("transfer-encoding", "chunked");

            OutputStream out = con.getOutputStream(); 
            FileInputStream inputStream = new FileInputStream(file);
            // The same buffer is reused to read the response after the upload.
            byte[] data = new byte[2048];
            int len;
            int sum = 0;
            while((len=inputStream.read(data))!=-1){
                out.write(data, 0, len);
                sum += len;
            }
            System.out.println("upload size="+ sum);
            out.flush(); 
            inputStream.close();
            out.close();

            // getResponseCode waits for the reply; the body is read only for status 200, and other
            // codes print just the code.
            int code = con.getResponseCode();
            System.out.println("code="+code+" url="+url);
            if(code == HttpURLConnection.HTTP_OK){
                InputStream ins = con.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while((len=ins.read(data))!=-1){
                    bos.write(data,0,len);
                }
                ins.close();
                String result = bos.toString("UTF-8");
                bos.close();
                System.out.println("result =" + result);
            }
            con.disconnect(); 
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Same request flow as the overload above, but with the image path supplied by the caller and
     * the reply also written to resultFile.
     */
    private static void vehicleRecognize(boolean cropImage,String imageSrc, String resultFile){
    	
    	try {
    		String filepath = imageSrc;
            System.out.println(filepath);
            File file = new File(filepath);
            String urlString = "https://imgs3.intsig.net/icr/recognize_id_card?encoding=utf8";
            if(cropImage){
                urlString += "&crop_image=1";
            }
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true); 
            con.setDoInput(true); 
            con.setRequestMethod("POST"); 
            con.setRequestProperty("transfer-encoding", "chunked");

            OutputStream out = con.getOutputStream(); 
            FileInputStream inputStream = new FileInputStream(file);
            byte[] data = new byte[2048];
            int len;
            int sum = 0;
            while((len=inputStream.read(data))!=-1){
                out.write(data, 0, len);
                sum += len;
            }
            System.out.println("upload size="+ sum);
            out.flush(); 
            inputStream.close();
            out.close();

            int code = con.getResponseCode();
            System.out.println("code="+code+" url="+url);
            if(code == HttpURLConnection.HTTP_OK){
                InputStream ins = con.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while((len=ins.read(data))!=-1){
                    bos.write(data,0,len);
                }
                ins.close();
                String result = bos.toString("UTF-8");
                bos.close();
                System.out.println("result =" + result);
                // try-with-resources closes the file even if the write fails; an existing file of
                // that name is overwritten.
                try (FileOutputStream jsonFile = new FileOutputStream(resultFile)) {
                    jsonFile.write(result.getBytes("UTF-8"));
                }
                System.out.println("save result to " + resultFile);
            }
            con.disconnect(); 
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static void recognizeBatchTest(){
    	
    	// mkdir creates only the last directory. If a parent is missing, ret is false and each
    	// later write fails with an IOException that is caught per file.
    	File saveResultDir = new File("D://E_Disk/test/身份证/2015_03/results/");
    	if(!saveResultDir.exists()){
    		boolean ret =saveResultDir.mkdir();
    		System.out.println("recognizeBatchTest make result dir " + ret);
    	}
    	
    	File dir = new File("D://E_Disk/test/身份证/2015_03");
        // Only these four spellings of the extension are accepted, so a name such as a.Jpg is
        // skipped.
        File[] imageSrcList = dir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				if(name.endsWith(".jpg")||name.endsWith(".jpeg")||name.endsWith(".JPG")||name.endsWith(".JPEG")){
					return true;
				}
				return false;
			}
		});
    	
    	// listFiles returns null when the folder does not exist or is not a directory.
    	if(imageSrcList ==null){
    		System.out.println("failed to find jpg file");
    		return;
    	}

    	int len = imageSrcList.length;
		System.out.println("find jpg file number is " + len);
		for(int i=0; i<len; i++){
			File imageObj = imageSrcList[i];
			String filename = imageObj.getName();
			String imageSrc = imageObj.getAbsolutePath();
			// For example, car1.jpg gives pos 4 and the result name car1.txt. A name that starts
			// with its only dot gives pos 0 and takes the error branch.
			int pos = filename.lastIndexOf(".");
			if(pos>0){
				filename = filename.substring(0,pos);
				filename = filename + ".txt";
				System.out.println("vehicleRecognize i="+i+" imageSrc="+ imageSrc + " result name=" + filename );
				vehicleRecognize(false,imageSrc,"D://E_Disk/test/身份证/2015_03/results/" + filename);
			}
			else{
			System.out.println("file name error i="+i+" imageSrc="+ imageSrc);
			}
			
		}
        
    }

}
