// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
