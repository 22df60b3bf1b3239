/*
 * Records error entries in the MongoDB collection "record_error_info", keyed by the "identifier"
 * field, with the same flow as the file index service. save removes any entry with the same
 * identifier, then gives it a 32-character hex id and a request time. Any exception during that
 * sequence is logged and swallowed, so callers never see a failure. save and remove both return
 * null rather than a result, so outcome must be checked with one or count. page reads a JSON
 * condition and order from the Pager, sets the total match count and loads one page.
 */
package org.pelmeto.fileserver.service.index;

import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.pelmeto.fileserver.entity.Pager;
import org.pelmeto.fileserver.entity.RecordErrorIndex;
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
public class FileRecordErrorService {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final static String _COLLECTION_NAME = "record_error_info";

    @Autowired
    private MongoTemplate mongoTemplate;

    public String save(RecordErrorIndex recordErrorIndex) {
        try {
            
            // 先检索，有相同的索引先删除
            String identifier = recordErrorIndex.getIdentifier();
            // The delete happens before the insert. If the insert then fails, the catch below
            // leaves the old entry gone and no new one stored.
            remove(identifier);
            // A random UUID with its hyphens stripped leaves 32 hex characters, so save always
            // inserts a new document.
            recordErrorIndex.setId(UUID.randomUUID().toString().replace("-", ""));
            recordErrorIndex.setRequestTime(DateTimeUtils.getLocalDateTimeString());
            mongoTemplate.save(recordErrorIndex, _COLLECTION_NAME);
        } catch (Exception e) {
            logger.error("记录异常失败！", e);
        }
        // Null is returned on success and on failure alike.
        return null;
    }

    public RecordErrorIndex one(String identifier) {
        Query query = new Query();
        query.addCriteria(Criteria.where("identifier").is(identifier));
        return mongoTemplate.findOne(query, RecordErrorIndex.class, _COLLECTION_NAME);
    }

    public String remove(String identifier) {
        Query query = new Query();
        query.addCriteria(Criteria.where("identifier").is(identifier));
        // The delete result is discarded, so callers cannot tell whether anything matched.
        mongoTemplate.remove(query, _COLLECTION_NAME);
        return null;
    }

    public int count() {
        BasicQuery query = new BasicQuery(new Document());
        long count = mongoTemplate.count(query, _COLLECTION_NAME);
        // Narrowed to int; totals past Integer.MAX_VALUE would wrap.
        return (int) count;
    }

    public void page(Pager<RecordErrorIndex> pager) {
        Document queryDocument = null;
        if (pager.getCondiation() == null) {
            queryDocument = new Document();
        } else {
            queryDocument = Document.parse(pager.getCondiation());
        }
        BasicQuery query = new BasicQuery(queryDocument);
        // Counted before skip and limit, so the total reflects every matching document.
        long count = mongoTemplate.count(query, pager.getT(), _COLLECTION_NAME);
        pager.setTotal((int) count);
        if (pager.getOrder() != null) {
            Document sortDocument = Document.parse(pager.getOrder());
            if (sortDocument != null) {
                query.setSortObject(sortDocument);
            }
        }
        // Skip 20 with limit 10 gives matches 21 through 30.
        query.skip(pager.getStart());
        query.limit(pager.getLimit());
        List<RecordErrorIndex> list = mongoTemplate.find(query, pager.getT(), _COLLECTION_NAME);
        pager.setData(list);
    }
}
