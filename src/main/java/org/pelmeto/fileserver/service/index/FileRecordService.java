/*
 * Stores request records in the MongoDB collection "record_info", one per identifier when written
 * through save, using the injected MongoTemplate. save deletes existing entries for the
 * identifier, then assigns a hyphen-free UUID and request time before inserting. Unlike the
 * error-record service, exceptions here propagate to the caller. one and remove match on
 * "identifier", count covers the whole collection, and page turns the Pager's JSON condition and
 * order strings into a query with a total and a slice.
 */
package org.pelmeto.fileserver.service.index;

import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.pelmeto.fileserver.entity.Pager;
import org.pelmeto.fileserver.entity.RecordIndex;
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
public class FileRecordService {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final static String _COLLECTION_NAME = "record_info";

    @Autowired
    private MongoTemplate mongoTemplate;

    public String save(RecordIndex recordIndex) {
        // 先检索，有相同的索引先删除
        String identifier = recordIndex.getIdentifier();
        // Removing first keeps the later insert from leaving two documents with this identifier.
        remove(identifier);
        recordIndex.setId(UUID.randomUUID().toString().replace("-", ""));
        recordIndex.setRequestTime(DateTimeUtils.getLocalDateTimeString());
        // Any failure from Mongo is thrown to the caller. Because the delete above already ran,
        // the identifier may be left with no document.
        mongoTemplate.save(recordIndex, _COLLECTION_NAME);
        // Always null; success is only implied by the absence of an exception.
        return null;

    }

    public RecordIndex one(String identifier) {
        Query query = new Query();
        query.addCriteria(Criteria.where("identifier").is(identifier));
        return mongoTemplate.findOne(query, RecordIndex.class, _COLLECTION_NAME);
    }

    public String remove(String identifier) {
        Query query = new Query();
        query.addCriteria(Criteria.where("identifier").is(identifier));
        mongoTemplate.remove(query, _COLLECTION_NAME);
        // The number of removed documents is not reported.
        return null;
    }

    public int count() {
        BasicQuery query = new BasicQuery(new Document());
        long count = mongoTemplate.count(query, _COLLECTION_NAME);
        // The count is cast to int and wraps beyond Integer.MAX_VALUE.
        return (int) count;
    }

    public void page(Pager<RecordIndex> pager) {
        Document queryDocument = null;
        // A null condition becomes an empty filter that matches all records.
        if (pager.getCondiation() == null) {
            queryDocument = new Document();
        } else {
            queryDocument = Document.parse(pager.getCondiation());
        }
        BasicQuery query = new BasicQuery(queryDocument);
        // The total is taken before paging, so it counts all matches.
        long count = mongoTemplate.count(query, pager.getT(), _COLLECTION_NAME);
        pager.setTotal((int) count);
        if (pager.getOrder() != null) {
            Document sortDocument = Document.parse(pager.getOrder());
            if (sortDocument != null) {
                query.setSortObject(sortDocument);
            }
        }
        // For example, skip 0 with limit 10 returns the first ten matches.
        query.skip(pager.getStart());
        query.limit(pager.getLimit());
        List<RecordIndex> list = mongoTemplate.find(query, pager.getT(), _COLLECTION_NAME);
        pager.setData(list);
    }
}
