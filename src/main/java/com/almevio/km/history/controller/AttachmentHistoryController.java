/*
 * Exposes REST endpoints under /api/kms to list, delete, check out and check in attachment history
 * records. Each handler passes the current user from getUser() to AttachmentHistoryService and
 * wraps the outcome with the inherited success or error helpers. Listing builds an absolute base
 * URL from the inherited request. When the first query returns null, it runs the service's
 * old-data fix-up and queries once more.
 */
package com.almevio.km.history.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.history.model.AttachmentHistory;
import com.almevio.km.history.service.AttachmentHistoryService;
import com.almevio.km.user.model.KmsUser;

import net.sf.json.JSONArray;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/kms")
public class AttachmentHistoryController extends AbstractBaseController {
    /**
     * Injected by Spring; every handler delegates to it and none touches a DAO directly.
     */
    @Autowired
    private AttachmentHistoryService service;

    @GetMapping(path = "/attachmentHistorys", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getAttachmentHistoryList(@RequestParam String name, @RequestParam String path) throws Exception {
        String contextPath = "http://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        KmsUser user = this.getUser();
        JSONArray result = service.listAttachmentHistoryBySourceIdWithAuthority(path, user, contextPath);
        // Only null, not an empty array, triggers the fix-up; the second result is returned as is,
        // even if it is still null.
        if (null == result) {
            // no history listed yet: fix up old data, then list again
            service.checkOutFixForOldData(name,path,false,user);
            result = service.listAttachmentHistoryBySourceIdWithAuthority(path, user, contextPath);
        }
        return success("ok", result);
    }

    @DeleteMapping(path = "/attachmentHistorys/{id}", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource deleteAttachmentHistory(@PathVariable String id) throws Exception {
        AttachmentHistory history = service.findById(id);
        // A missing id returns an error response, while a record owned by another user raises an
        // exception that leaves this method.
        if (null == history)
            return error(new InvalidRequestException("获取附件历史失败"));
        if (!history.getUserId().equals(this.getUser().getId()))
            throw new UnauthorizedException("只能删除自己的附件历史");
        service.doRemove(history);
        return success("ok", "删除成功");
    }

    @PostMapping(path = "/attachmentHistory", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource checkOut(@RequestParam String name, @RequestParam String path) throws Exception {
        AttachmentHistory history = service.checkOut(name, path, this.getUser());
        return success("ok", history);
    }

    @PostMapping(path = "/attachmenthistory/checkin", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource checkIn(String path, String id) throws Exception {
        String result = service.checkIn(path, id, "", "", this.getUser());
        return success("ok", result);
    }
}
