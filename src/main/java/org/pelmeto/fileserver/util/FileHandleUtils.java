/*
 * Helpers for a file-server upload flow. They check a FileHandle's type against extension
 * whitelists, copy an upload into a per-thread temporary file, and can compress that file into
 * another temporary file. They also build a storage directory path, write streams to disk, and
 * render watermarked previews and thumbnails beside a stored image. Temporary files made here are
 * tracked in a ThreadLocal list, so clear must run on the same thread once the files are no longer
 * needed, or they stay on disk. Preview settings come from the Spring environment through
 * SpringUtils.
 */
package org.pelmeto.fileserver.util;

import cn.hutool.core.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.entity.comperss.CompressEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class FileHandleUtils {


    /**
     * Per-thread list of every temporary file made by createTempFile; each thread starts with an
     * empty list, and only clear deletes the files and drops the list.
     */
    private static final ThreadLocal<List<File>> tempFiles = new ThreadLocal<List<File>>() {
        protected List<File> initialValue() {
            return new ArrayList<>();
        }



    };




    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz"; with no dot, a trailing dot,
     * null or empty input, the argument comes back unchanged, so "readme" yields "readme".
     */
    public static String getExtensionName(String filename) {
        if(filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if(dot > -1 && dot < (filename.length() - 1)) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }


    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar" and "x." gives "x"; names without a dot,
     * null and empty input come back as given.
     */
    public static String getFileNameNoEx(String filename) {
        if(filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Makes an empty file with the "fileServer-" prefix in the system temp directory and registers
     * it for deletion by clear on this thread.
     */
    private static File createTempFile() throws IOException{
        File file = File.createTempFile("fileServer-","");
        List<File> list = tempFiles.get();
        list.add(file);
        return file;

    }

    /**
     * Deletes the files this thread registered, ignoring the delete results, then removes the
     * ThreadLocal value so a pooled thread starts its next use with a fresh list.
     */
    public static void clear(){
        List<File> list = tempFiles.get();
        for(File file : list){
            file.delete();
        }
        tempFiles.remove();
    }

    /**
     * The file name starts out equal to the id; makePicProcess may later append a suffix to it.
     */
    public static FileHandle createFileHandle(String fileId) {
        FileHandle fh = new FileHandle();
        fh.setFileId(fileId);
        fh.setFileName(fh.getFileId());
        return fh;
    }

    /**
     * Pattern.matches must match the whole upper-cased type, so "jpg" and "JPEG" pass while "jpgx"
     * fails.
     */
    public static void isAllowOnlyPic(FileHandle fh) throws Exception{
        if(!Pattern.matches("PNG|JPG|GIF|BMP|JPEG",
                fh.getFileType().toUpperCase())){
            throw new Exception("不支持该文件类型");
        }
    }

    /**
     * Same whole-string check as isAllowOnlyPic, with office, PDF and text types instead.
     */
    public static void isAllowDocument(FileHandle fh) throws Exception {
        if(!Pattern.matches("DOC|DOCX|XLS|XLSX|PPT|PPTX|PDF|TXT",
                fh.getFileType().toUpperCase())){
            throw new Exception("不支持该文档文件类型");
        }

    }

    /**
     * Widest whitelist: the image types plus web, document, audio and video types.
     */
    public static void isAllow(FileHandle fh) throws Exception {
        if(!Pattern.matches("PNG|JPG|GIF|BMP|JPEG|SWF|CSS|JS|HTML|HTM|DOC|DOCX|XLS|XLSX|PPT|PPTX|PDF|TXT|WAV|MP3|MP4|MOV",
                fh.getFileType().toUpperCase())){
            throw new Exception("不支持该文件类型");
        }

    }



    /**
     * Only types with an image extension are opened, and for them ImageUtils.getImageFormat must
     * recognise the content; any other type passes without a check.
     */
    public static void verificationImage(FileHandle fh) throws Exception{
        if(Pattern.matches("PNG|JPG|GIF|BMP|JPEG",
                fh.getFileType().toUpperCase())){
            String imageType = ImageUtils.getImageFormat(fh.getFile());
            if(imageType == null){
                throw new Exception("图片内容无效！");
            }
        }
    }


    /**
     * Copies the upload into a tracked temporary file and points the handle at it, so later steps
     * such as verificationImage and makePicProcess read the copy.
     */
    public static void makeTempFile(MultipartFile jarFile,FileHandle fh) throws IOException {
        File temp = createTempFile();
        fh.setFile(temp);
        FileUtils.copyInputStreamToFile(jarFile.getInputStream(),fh.getFile());
    }

    /**
     * Splits on both slash kinds and rejects any segment that is ".." after trimming, so "a/../b"
     * and "a\ ..\b" fail while "a..b" passes; null is accepted.
     */
    private static void checkNoParentSegment(String name) throws Exception {
        if (name == null) {
            return;
        }
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                throw new Exception("文件标识无效！");
            }
        }
    }

    /**
     * Keeps the aspect ratio: width 800, height 600, base height 100 gives 133. The multiply is
     * done in int, so large sizes can overflow, and height 0 throws.
     */
    private static int calWidth(int baseHeight, int height, int width) {

        return (width * baseHeight) / height;

    }




    public static void previewPic(FileHandle fh, String picType, List<String> picThumbnailPaths, List<String> picPaths) throws Exception{

        // Nothing happens unless the watermark or thumbnail flag starts with "true"; either flag
        // can carry extra values after a "|".
        if(fh.getWatermark().startsWith("true")||fh.getThumbnail().startsWith("true")) {
            String filePathHead = SpringUtils.environment().getProperty("file.path.head");
            // Paths added to the result lists drop this head-plus-slash prefix, so they are
            // relative to the configured head.
            String frontPath = filePathHead + "/";
            checkNoParentSegment(fh.getIdentifier());
            // The identifier is appended with no separator added.
            String fullFilePath = filePathHead + fh.getIdentifier();
            BufferedImage bim = ImageIO.read(new File(fullFilePath));
            // Thumbnails are scaled from the original file, or from the watermarked preview once
            // one has been written below.
            String thumbnailSourceName = fullFilePath;

            if(fh.getWatermark().startsWith("true")){

                String waterMark = SpringUtils.environment().getProperty("file.preview.waterMark");
                String watermarkSource = fh.getWatermark();
                String[] watermarkSources = watermarkSource.split("\\|");
                // A flag such as "true|text" replaces the configured watermark text with "text"; a
                // blank or missing second part keeps the configured text.
                if(watermarkSources.length==2 && StringUtils.isNotBlank(watermarkSources[1])){
                    waterMark = watermarkSources[1];
                }
                // For "/img/a.png" and picType "jpg" the preview is "/img/a-preview.jpg" next to
                // the source, written at 105 dpi.
                String imageName = getFileNameNoEx(fullFilePath) + "-preview." + picType;
                logger.info("水印图片文件名称:"+imageName);
                ImageIOUtil.writeImage(ImageUtils.addWatermark(bim,waterMark), imageName, 105);
                picPaths.add(imageName.replaceFirst(frontPath, ""));
                thumbnailSourceName = imageName;
            }

            if(fh.getThumbnail().startsWith("true")){
                String thumbnailName = null;
                int[] baseHeights = {100};
                String thumbnailSource = fh.getThumbnail();
                String[] thumbnailSources = thumbnailSource.split("\\|");
                // A flag "true|100|200" yields heights 100 and 200; plain "true" keeps the single
                // height 100, and a non-numeric part makes Integer.valueOf throw.
                if(thumbnailSources.length>1){
                    baseHeights = new int[thumbnailSources.length-1];
                    for(int i=1;i<thumbnailSources.length;i++){
                        baseHeights[i-1] = Integer.valueOf(thumbnailSources[i]);
                    }
                }
                for (int baseHeight : baseHeights) {
                    thumbnailName = getFileNameNoEx(fullFilePath) + "-thumbnail-" + baseHeight + "." + picType;
                    // Width comes from the original image's size, not the preview's: for 800x600
                    // and height 200, calWidth gives 266.
                    ImageUtil.scale(new File(thumbnailSourceName), new File(thumbnailName), calWidth(baseHeight, bim.getHeight(), bim.getWidth()), baseHeight, null);
                    picThumbnailPaths.add(thumbnailName.replaceFirst(frontPath, ""));
                }
            }
        }
    }


    /**
     * Runs only when compress is exactly "true". The result goes to a new tracked temporary file
     * that replaces the handle's file, and the file name gets a suffix.
     */
    public static void makePicProcess(FileHandle fh) throws Exception{
        String compress =  fh.getCompress();

        if("true".equals(compress)){
            String fileName = fh.getFileName();
            String photoType = fh.getPhotoType();

            CompressEntity ce = null;
            if(photoType!=null){
                try {
                    // Upper-cases the first letter to form a class name in the comperss package,
                    // so "avatar" loads class Avatar, which must extend CompressEntity and have a
                    // no-argument constructor.
                    photoType = photoType.substring(0,1).toUpperCase()+photoType.substring(1, photoType.length());
                    ce = (CompressEntity)Class.forName("org.pelmeto.fileserver.entity.comperss." + photoType).newInstance();
                } catch (ClassNotFoundException e) {
                    // Only a missing class is mapped to this message; other reflection failures
                    // propagate unchanged.
                    throw new Exception("系统未维护"+photoType+"类型(photoType)");
                }
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                // With a profile, the image is forced to the profile's exact width and height at
                // quality 0.28, and the name gets the profile's suffix.
                if (ce!=null) {
                    fileName = fileName + ce.suffix;
                    fh.setFileName(fileName);
                    File file_new = createTempFile();
                    in = new FileInputStream(fh.getFile());
                    out = new FileOutputStream(file_new);
                    Thumbnails
                            .of(in)
                            .forceSize(ce.width, ce.height)
                            .outputQuality(0.28f)
                            .toOutputStream(out);
                    fh.setFile(file_new);
                } else {
                    // Without a profile the size stays the same and only the quality drops, to
                    // 0.001; the name gets "_compress".
                    fileName = fileName + "_compress";
                    fh.setFileName(fileName);
                    File file_new = createTempFile();
                    in = new FileInputStream(fh.getFile());
                    out = new FileOutputStream(file_new);
                    Thumbnails
                            .of(in)
                            .scale(1.0)
                            .outputQuality(0.001f)
                            .toOutputStream(out);
                    fh.setFile(file_new);
                }

            } catch (Exception e) {
                // Any failure, including an unreadable input image, is logged with its cause and
                // rethrown as a plain Exception without the cause attached.
                logger.error("压缩图片失败！",e);
                throw new Exception("压缩图片失败！");
            } finally{
                // Streams are closed even on failure, and the output is flushed before it is
                // closed.
                if(in!=null)
                    in.close();
                if(out!=null){
                    out.flush();
                    out.close();
                }

            }
        }
    }

    /**
     * 注意这个，1和2都随机存储 由于会随机放 所以在查询的时候 最好会记录文件是哪个层级的
     * 1-fileId哈希值的十六进制最后一位（前加日期）作为第一级目录，倒数第二位作为第二级目录 ,文件 作为最后的文件名
     * 2-fileId哈希值的十六进制最后二位（前加日期）作为第一级目录，倒数第3-4位作为第二级目录,文件 作为最后的文件名
     * 其他-按年/月/日分目录
     * @param fh
     */
    public static void setFilePath(FileHandle fh){
        String appCode = fh.getAppCode();
        String fileId = fh.getFileId();
        String level = fh.getLevel();
        String filePath = makeFilePath(appCode,level,fileId);
        fh.setFilePath(filePath);
    }

    public static String makeFilePath(String appCode,String level,String fileId){
        String filePath = null;
        String hexCode = null;
        // Levels 1 and 2 prefix the first directory with DateTimeUtils.getLocalDateString; other
        // levels use a Calendar date instead.
        String firstPrex = DateTimeUtils.getLocalDateString();
        if("1".equals(level)){
            // For hash hex "1a2b3c", level 1 gives appCode/<date>c/3: the last hex digit joins the
            // date, and the digit before it is the second directory.
            hexCode = Integer.toHexString(fileId.hashCode());
            filePath = appCode+"/"+firstPrex+hexCode.substring(hexCode.length()-1,hexCode.length())+"/"+hexCode.substring(hexCode.length()-2,hexCode.length()-1);
        }else if("2".equals(level)){
            String[] strArr = {"0","00","000"};
            hexCode = Integer.toHexString(fileId.hashCode());
            // Short hex strings are right-padded with zeros to four characters, so "ab" becomes
            // "ab00" and level 2 always has four digits to cut.
            if(hexCode.length() < 4){
                int index = 4-hexCode.length()-1;
                hexCode = hexCode + strArr[index];
            }
            // For hash hex "1a2b3c", level 2 gives appCode/<date>3c/2b.
            filePath = appCode+"/"+firstPrex+hexCode.substring(hexCode.length()-2,hexCode.length())+"/"+hexCode.substring(hexCode.length()-4,hexCode.length()-2);

        }else{
            Calendar now = Calendar.getInstance();
            // Month is 1-based and nothing is zero-padded: month 3, day 7 gives
            // appCode/<year>/3/7.
            filePath = appCode + "/" + now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + (now.get(Calendar.DAY_OF_MONTH));
        }

        // The path has no trailing slash and no file name.
        return filePath;
    }

    private static Logger logger = LoggerFactory
            .getLogger(FileHandleUtils.class);



    /**
     * 功能：创建指定文件, 不存在则新建
     * 参数：String path, InputStream inputStream
     * 返回：boolean
     */
    public static boolean createFile(String path, InputStream inputStream) {
        // An existing file is overwritten, not appended to; a missing one gets its parent
        // directories created first.
        File f = new File(path);
        boolean flag;
        try {
            if(!f.exists()) {
                File dir = new File(f.getParent());
                dir.mkdirs();
                f.createNewFile();
            }
            //读写出错时也关闭两个流
            try (inputStream; OutputStream os=new FileOutputStream(f)) {
                int bytesRead = 0;
                byte[] buffer = new byte[8192];
                while ((bytesRead = inputStream.read(buffer, 0, 8192)) != -1) {
                    os.write(buffer, 0, bytesRead);//将byte数组写入文件
                }
            }
            flag = true;
        } catch (Exception e) {
            // Any failure is logged and reported only as false; the caller gets no exception.
            logger.error("保存文件失败",e);
            flag = false;
        }
        return flag;
    }
}
