/*
 * Builds a fresh set of traffic data files in tmpDir by running several exporters, then prints a
 * per-file line-count comparison against the files in outputDir. Two console prompts then decide
 * whether tmpDir is copied over outputDir and whether the data is uploaded. Both directories are
 * static fields shared by main and the helper methods.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class TrafficDataCollector {

	
	/**
	 * Working directory; main deletes and recreates it on each run so that only files from this
	 * run reach the report.
	 */
	static String tmpDir="tmpTrafficData";
	static String outputDir="../BusQueryApp/res/raw";
	/**
	 * Returns 0 when the file cannot be read, for instance when it does not exist yet, so such a
	 * file reports as empty.
	 */
	public static int countLines(String filePath){
		try {
			String[] lines = FileUtil.readLine(filePath);
			return lines.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Copies srcFile into dstDir under its own name, creating dstDir first. Failures are printed
	 * and not thrown, and the streams are closed in finally.
	 */
	public static void copyFile(String srcFile, String dstDir){
		
		InputStream in=null;
		OutputStream out=null;
		try{
			File tmp = new File(dstDir);
			if (!tmp.exists()){
				tmp.mkdirs();
			}
			File fileIn = new File(srcFile);
			in = new FileInputStream(fileIn);
			File fileOut= new File(dstDir+"/"+fileIn.getName());
			out = new FileOutputStream(fileOut);
			
			byte[] buffer = new byte[1024];
			int nRead=0;
			while ((nRead=in.read(buffer))>0){
				out.write(buffer, 0, nRead);
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException ioe){
			ioe.printStackTrace();
		}finally{
			try{
			if (in!=null) in.close();
			if (out!=null) out.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	public static void main(String[] args){
		
		// Writes lowfloorbus.txt under "tmp", separately from the export that collectTrafficImages
		// later does into tmpDir.
		MapHelper.exportLowFloorBus("tmp", "lowfloorbus.txt");
		File tmp = new File(tmpDir);
		if (tmp.exists()){
			// Clears the previous run's files before recreating the directory.
			FileUtil.delete(tmpDir, true);
		}
		tmp.mkdirs();
		tmp = new File(outputDir);
		
		if (!tmp.exists()){
			tmp.mkdirs();
		}

		MapHelper.prepareDirectory(tmpDir);
		new OperatorInfoExporter().export(tmpDir+"/operatorinfo.txt");
		collectTrafficImages(tmpDir, outputDir);
		// Compares files in the fresh tmpDir against their same-named copies in outputDir.
		String trafficImageReport=buildTrafficReport(tmpDir, outputDir);

		System.out.println("TrafficImage Files\n"+trafficImageReport);

		System.out.println("記得上傳 call GetTpeNtpTrafficImageData.uploadTrafficData()");

		Scanner scanner = new Scanner(System.in);

		System.out.println("Is the traffic data okay?(y/n)");
		String check = scanner.nextLine();
		// Only answers starting with lowercase "y" count as yes; the upload question is asked
		// regardless of this answer.
		if (check.startsWith("y")){
			
			copyDirectory(tmpDir, outputDir);
			System.out.println("New traffic data are copied to "+outputDir);
			
		}else{
			System.out.println("traffic data is not updated");
		}
		System.out.println("upload traffic data to server?(y/n)");
		check = scanner.nextLine();
		if (check.startsWith("y")){
			GetTpeNtpTrafficImageData.uploadTrafficData();
			System.out.println("New traffic data are uploaded");
		}else{
			System.out.println("traffic data is not upload");
		}
	}
	/**
	 * Recursively copies srcDir into dstDir, recreating subdirectories and copying files through
	 * copyFile. If srcDir is missing, listFiles returns null, the exception is caught, and nothing
	 * is copied.
	 */
	public static void copyDirectory(String srcDir, String dstDir){
		
		
		try {
			File srcFolder = new File(srcDir);
			File dstFolder= new File(dstDir);
			if (!dstFolder.exists()){
				dstFolder.mkdirs();
			}
			File[] fileList = srcFolder.listFiles();
			for (int i=0;i<fileList.length;i++){
				if (fileList[i].isDirectory()){
					copyDirectory(srcDir+"/"+fileList[i].getName(), dstDir+"/"+fileList[i].getName());
				}else if (fileList[i].isFile()){
					copyFile(srcDir+"/"+fileList[i].getName(), dstDir);
				}
			}
		} catch (Exception e) {
		}
		
	}
	/**
	 * One row per top-level entry of newDir: index and path, new and old line counts, and their
	 * difference. For example, a new file with 120 lines and no old copy gives 120, 0, 120.
	 */
	public static String buildTrafficReport(String newDir, String oldDir){
		StringBuilder sb=new StringBuilder();
		File file = new File(newDir);
		File[] files = file.listFiles();
		sb.append("File\tNew\tOld\tDiff\n");
		for (int i=0;i<files.length;i++){
		
			int nLinesNew = countLines(files[i].getAbsolutePath());
			int nLinesOld = countLines(oldDir+"/"+files[i].getName());

			sb.append(i+":"+files[i]+"\t"+nLinesNew+"\t"+nLinesOld+"\t"+(nLinesNew-nLinesOld)+"\n");
		}
		return sb.toString();
	}
	
	/**
	 * Runs the same export sequence as collectTrafficImages into tmpDir, creating the directory
	 * first.
	 */
	public static void collectTrafficData(String tmpDir, String outputDir){
		File tmp = new File(tmpDir);
		if (!tmp.exists()){
			tmp.mkdirs();
		}
		GetTpeNtpTrafficImageData.getAllTrafficImage(tmpDir);
		new GetParkingLot().getTpeParkingLot("tmp", tmpDir+"/parkinglottpe.csv");
		
		MapHelper.verbose=true;
		MapHelper.exportLowFloorBus(tmpDir, "lowfloorbus.txt");
		new HkTrafficImageExporter().exportCsv(tmpDir+"/hktrafficimage.csv");
		
		new MotorcycleExporter().export(tmpDir+"/motcbike.csv");
	}
	/**
	 * Fills tmpDir with traffic images, a parking lot CSV, low-floor bus data, an image CSV and a
	 * motorcycle CSV. MapHelper.verbose is switched on before the low-floor export.
	 */
	public static void collectTrafficImages(String tmpDir, String outputDir){
		File tmp = new File(tmpDir);
		if (!tmp.exists()){
			tmp.mkdirs();
		}
		GetTpeNtpTrafficImageData.getAllTrafficImage(tmpDir);
		new GetParkingLot().getTpeParkingLot("tmp", tmpDir+"/parkinglottpe.csv");
		
		MapHelper.verbose=true;
		MapHelper.exportLowFloorBus(tmpDir, "lowfloorbus.txt");
		new HkTrafficImageExporter().exportCsv(tmpDir+"/hktrafficimage.csv");
		
		new MotorcycleExporter().export(tmpDir+"/motcbike.csv");
	}
	
}
