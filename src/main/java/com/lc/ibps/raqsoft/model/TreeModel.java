/*
 * A node of the report folder tree, either a directory or a report file, with a children list that
 * starts empty and is filled through addChildren.
 */
package com.lc.ibps.raqsoft.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 报表树节点：目录或报表文件
 *
 */
public class TreeModel {

    private String id;
    private String name;
    /** 相对报表文件夹的路径 */
    private String path;
    /** 报表文件为 file */
    private String type;
    private List<TreeModel> children = new ArrayList<>();

    public TreeModel(String id, String name) {
        // The chained constructors leave path, and then type, null when they are omitted.
        this(id, name, null);
    }

    public TreeModel(String id, String name, String path) {
        this(id, name, path, null);
    }

    public TreeModel(String id, String name, String path, String type) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public void addChildren(TreeModel children) {
        this.children.add(children);
    }

    /**
     * 以本节点为根的树
     */
    public List<TreeModel> list() {
        // Wraps this node in an immutable one-element list, the array shape a tree root is
        // returned in; adding to the returned list throws.
        return Collections.singletonList(this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public List<TreeModel> getChildren() {
        return children;
    }
}
