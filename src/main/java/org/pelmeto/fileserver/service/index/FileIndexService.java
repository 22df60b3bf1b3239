/*
 * Keeps file index entries in the MongoDB collection "file_info" through the injected
 * MongoTemplate, keyed by the "identifier" field. saveIndex first removes every entry with the
 * same identifier, then stamps a new object id and upload time and inserts. So an identifier
 * written only through saveIndex has one stored entry. The other methods look up, delete or count
 * entries, and page fills a caller's Pager with the matching total and one slice of results.
 */
package org.pelmeto.fileserver.service.index;

import cn.hutool.core.util.IdUtil;

import com.mongodb.client.result.DeleteResult;

import java.util.List;

import org.bson.Document;
import org.pelmeto.fileserver.entity.FileIndex;
import org.pelmeto.fileserver.entity.Pager;
import org.pelmeto.fileserver.util.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class FileIndexService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    
    private final static String _COLLECTION_NAME = "file_info";

    @Autowired
    private MongoTemplate mongoTemplate;
    
    public boolean saveIndex(FileIndex fileIndex) {
        // 先检索，有相同的索引先删除
        String identifier = fileIndex.getIdentifier();
        // Without this delete, the fresh id below would make save insert a second document under
        // the same identifier.
        removeIndex(identifier);
        // A new id every time means save always inserts rather than updating an existing document.
        fileIndex.setId(IdUtil.objectId());
        fileIndex.setUploadTime(DateTimeUtils.getLocalDateTimeString());
        FileIndex re = mongoTemplate.save(fileIndex,_COLLECTION_NAME);
        if(re != null) {
            return true;
        }
        return false;
    }
    
    public FileIndex one(String identifier) {
        Query query = new Query();
        query.addCriteria(Criteria.where("identifier").is(identifier));
        // findOne yields null when no document has this identifier.
        return mongoTemplate.findOne(query, FileIndex.class,_COLLECTION_NAME);
    }
    
    public long removeIndex(String identifier) {
        Query query = new Query();
        query.addCriteria(Criteria.where("identifier").is(identifier));
        DeleteResult dr = mongoTemplate.remove(query,_COLLECTION_NAME);
        // Returns 0 when nothing matched, otherwise how many documents were removed.
        return dr.getDeletedCount();
    }
    
    public int count() {
        BasicQuery query = new BasicQuery(new Document());
        long count = mongoTemplate.count(query, _COLLECTION_NAME);
        // The count is narrowed to int, so totals above Integer.MAX_VALUE would wrap.
        return (int) count;
    }
    
    public void page(Pager<FileIndex> pager) {
        Document queryDocument = null;
        // With no condition the empty document matches every entry in the collection.
        if(pager.getCondiation() == null) {
            queryDocument = new Document();
        }else {
            queryDocument = Document.parse(pager.getCondiation());
        }
        BasicQuery query = new BasicQuery(queryDocument);
        // The total is counted before skip and limit are applied, so it covers all matches, not
        // just the returned page.
        long count = mongoTemplate.count(query, pager.getT(), _COLLECTION_NAME);
        pager.setTotal((int) count);
        if(pager.getOrder() != null) {
            Document sortDocument = Document.parse(pager.getOrder());
            if(sortDocument != null) {
                query.setSortObject(sortDocument);
            }
        }
        // For example, skip 20 with limit 10 returns the 21st to 30th matching documents, in the
        // sort order if one was given.
        query.skip(pager.getStart());
        query.limit(pager.getLimit());
        List<FileIndex> list = mongoTemplate.find(query, pager.getT(),_COLLECTION_NAME);
        pager.setData(list);
    }
}
