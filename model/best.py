# Writes src/main/assets/best.onnx by hand (protobuf byte by byte, no packages needed): the detector's model.
# images f32[1,3,128,128] (RGB, 0..1) -> gray = mean of the channels -> on an 8x8 grid of 16x16 cells,
# out f32[1,1,8,8] = brightest pixel - mean of the cell: high where a small bright spot (a lens glint) sits.
import sys

def varint(n):
    b = bytearray()
    while True:
        x = n & 0x7F; n >>= 7
        b.append(x | (0x80 if n else 0))
        if not n: return bytes(b)

def key(f, wt): return varint(f << 3 | wt)
def i(f, v): return key(f, 0) + varint(v)
def s(f, v):
    v = v.encode() if isinstance(v, str) else v
    return key(f, 2) + varint(len(v)) + v

def ints_attr(name, vals): return s(1, name) + b"".join(i(8, v) for v in vals) + i(20, 7)   # INTS
def int_attr(name, v): return s(1, name) + i(3, v) + i(20, 2)                               # INT
def node(op, ins, outs, *attrs):
    return b"".join(s(1, x) for x in ins) + b"".join(s(2, x) for x in outs) + s(4, op) + b"".join(s(5, a) for a in attrs)
def value_info(name, dims):
    shape = b"".join(s(1, i(1, d)) for d in dims)
    return s(1, name) + s(2, s(1, i(1, 1) + s(2, shape)))                                     # tensor_type{FLOAT, shape}

cell = [ints_attr("kernel_shape", [16, 16]), ints_attr("strides", [16, 16])]
graph = (s(1, node("ReduceMean", ["images"], ["gray"], ints_attr("axes", [1]), int_attr("keepdims", 1)))
         + s(1, node("MaxPool", ["gray"], ["brightest"], *cell))
         + s(1, node("AveragePool", ["gray"], ["mean"], *cell))
         + s(1, node("Sub", ["brightest", "mean"], ["scores"]))
         + s(2, "glints") + s(11, value_info("images", [1, 3, 128, 128])) + s(12, value_info("scores", [1, 1, 8, 8])))
model = i(1, 7) + s(2, "camera-detector") + s(7, graph) + s(8, s(1, "") + i(2, 13))
open(sys.argv[1] if len(sys.argv) > 1 else "src/main/assets/best.onnx", "wb").write(model)
