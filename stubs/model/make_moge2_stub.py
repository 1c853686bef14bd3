#!/usr/bin/env python3
"""STAND-IN for the MoGe-2 (ViT-S) model, whose real weights can't be had here.

Writes moge2-vits.onnx with MoGe-2's inputs and outputs as infer/OrtMoGe2Session.kt uses them:
  image      float [1, 3, H, W]  channel-planar RGB in 0..1
  num_tokens int64 scalar        (accepted, not used)
  points     float [1, h, w, 3]  h = H / 2, w = W / 2
  mask       float [1, h, w]     1 where the pixel is not dark, else 0
  scale      float scalar        1 + the image's mean
computed by a few plain ONNX operators from the image and no learned weights: each 2 x 2 block's
brightness g gives the depth z = 2 - g, and x, y are the block's place across the image times z.

Usage: make_moge2_stub.py OUT.onnx   (python3 standard library only; it writes protobuf itself)
"""
import struct
import sys


def varint(n):
    out = bytearray()
    while True:
        b = n & 0x7F
        n >>= 7
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def field(num, value):
    """One protobuf field: int -> varint, float -> fixed32, str/bytes -> length-delimited."""
    if isinstance(value, bool) or isinstance(value, int):
        return varint(num << 3) + varint(value)
    if isinstance(value, float):
        return varint(num << 3 | 5) + struct.pack("<f", value)
    data = value.encode() if isinstance(value, str) else value
    return varint(num << 3 | 2) + varint(len(data)) + data


def tensor(name, dtype, values, dims):
    fmt = {1: "<%df", 7: "<%dq"}[dtype] % len(values)
    return (b"".join(field(1, d) for d in dims) + field(2, dtype) + field(8, name)
            + field(9, struct.pack(fmt, *values)))


def attr(name, value):
    if isinstance(value, list):
        return field(1, name) + field(20, 7) + b"".join(field(8, v) for v in value)
    return field(1, name) + field(20, 2) + field(3, value)


def node(op, inputs, outputs, **attrs):
    return (b"".join(field(1, i) for i in inputs) + b"".join(field(2, o) for o in outputs)
            + field(3, outputs[0]) + field(4, op) + b"".join(field(5, attr(k, v)) for k, v in attrs.items()))


def value_info(name, elem_type, dims):
    shape = b"".join(field(1, field(1, d) if isinstance(d, int) else field(2, d)) for d in dims)
    return field(1, name) + field(2, field(1, field(1, elem_type) + field(2, shape)))


def model():
    nodes = [
        node("AveragePool", ["image"], ["pooled"], kernel_shape=[2, 2], strides=[2, 2]),
        node("ReduceMean", ["pooled"], ["gray"], axes=[1], keepdims=1),
        node("Sub", ["gray", "gray"], ["zeros"]),
        node("Add", ["zeros", "one"], ["ones"]),
        node("CumSum", ["ones", "axis_w"], ["col"]),
        node("CumSum", ["ones", "axis_h"], ["row"]),
        node("ReduceSum", ["ones", "axes_w"], ["width"], keepdims=1),
        node("ReduceSum", ["ones", "axes_h"], ["height"], keepdims=1),
        node("Div", ["col", "width"], ["u01"]),
        node("Div", ["row", "height"], ["v01"]),
        node("Sub", ["u01", "half"], ["u"]),
        node("Sub", ["half", "v01"], ["v"]),
        node("Sub", ["two", "gray"], ["z"]),
        node("Mul", ["u", "z"], ["x"]),
        node("Mul", ["v", "z"], ["y"]),
        node("Concat", ["x", "y", "z"], ["xyz"], axis=1),
        node("Transpose", ["xyz"], ["points"], perm=[0, 2, 3, 1]),
        node("Greater", ["gray", "dark"], ["lit"]),
        node("Cast", ["lit"], ["lit_f"], to=1),
        node("Squeeze", ["lit_f", "axes_c"], ["mask"]),
        node("ReduceMean", ["image"], ["mean"], keepdims=0),
        node("Add", ["one", "mean"], ["scale"]),
    ]
    inits = [
        tensor("one", 1, [1.0], []), tensor("two", 1, [2.0], []), tensor("half", 1, [0.5], []),
        tensor("dark", 1, [0.1], []), tensor("axis_w", 7, [3], []), tensor("axis_h", 7, [2], []),
        tensor("axes_w", 7, [3], [1]), tensor("axes_h", 7, [2], [1]), tensor("axes_c", 7, [1], [1]),
    ]
    graph = (b"".join(field(1, n) for n in nodes) + field(2, "moge2_stand_in")
             + b"".join(field(5, t) for t in inits)
             + field(11, value_info("image", 1, [1, 3, "H", "W"])) + field(11, value_info("num_tokens", 7, []))
             + field(12, value_info("points", 1, [1, "h", "w", 3])) + field(12, value_info("mask", 1, [1, "h", "w"]))
             + field(12, value_info("scale", 1, [])))
    return field(1, 8) + field(2, "localdeep-stand-in") + field(7, graph) + field(8, field(1, "") + field(2, 17))


if __name__ == "__main__":
    with open(sys.argv[1], "wb") as f:
        f.write(model())
