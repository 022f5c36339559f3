/*
 * Each privilege level carries a numeric code: 0 for None, 1 for Write.
 */
package kd.bos.olapServer2.security

/**
 * 健康报告影响的权限：Write 表示出错的对象不能再写入。
 */
enum class PrivilegeType(val code: Int) {
    None(0),
    Write(1)
}
