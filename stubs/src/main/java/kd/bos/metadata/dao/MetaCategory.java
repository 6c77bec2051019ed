// Stand-in for the host platform's MetaCategory: kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
