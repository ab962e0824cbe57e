package cn.lanvorio.androidapp.data.model;

/**
 * 对应获取验证码接口结果对象，只用到errorcode
 */
public class CodeGet {
}
