/*
 * Spring converter that turns a GridFS file record into a JSON object holding its id, metadata,
 * file name and upload date; the file's content is not included.
 */
package org.pelmeto.fileserver.util;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.gridfs.GridFSDBFile;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class GridFSDBFileConvert implements Converter<GridFSDBFile, JSONObject> {

    @Override
    public JSONObject convert(GridFSDBFile source) {
        JSONObject object = new JSONObject();
        object.put("_id",source.getId());
        object.put("metadata",source.getMetaData());
        object.put("filename",source.getFilename());
        object.put("uploadDate",source.getUploadDate());
        return object;
    }
}
