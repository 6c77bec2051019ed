// Stand-in for the host platform's FormMetadataCache: TODO
package kd.bos.form;

public class FormMetadataCache {
}
