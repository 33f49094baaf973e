#!/usr/bin/env python3
"""Writes the three bundled FENDETEC models to src/main/resources/model/.

Each is a logistic model over the 23 features in FeatureNames order: every feature is scaled and
clipped to [0, 1], weighted, summed and passed through a sigmoid. Input "float_input" float[1,23];
output "output_probability" float[1,2] = [1 - p, p] (positive class at index 1, no zipmap).
The weights restate the project's own smell rules (SmellDetector, MetricExtractor); nothing is
trained or downloaded. Needs Debian's python3-onnx:  python3 scripts/make_models.py
"""
import os

import onnx
from onnx import TensorProto, helper

FEATURES = ["wmc", "cbo", "lcom", "rfc", "dit", "loc", "ccMax", "nom", "nof", "cida", "coa",
            "jDeodorantTop", "iPlasmaTop", "designiteTop", "jspIritTop",
            "codeChurn", "volatility", "bugFixRatio", "authorCount",
            "expertScore", "hotspotScore", "cmScore", "complexityLevel"]

# name -> ({feature: (scale, weight)}, bias); logit = sum(weight * clip(value * scale)) + bias
MODELS = {
    # JDeodorant god-class rule: sigmoid(6 * (0.4 wmc/80 + 0.4 lcom + 0.2 cbo/30 - 0.5)).
    "label_god_class": ({"wmc": (1 / 80, 2.4), "lcom": (1.0, 2.4), "cbo": (1 / 30, 1.2)}, -3.0),
    # Envy is seen in the per-method signal (jDeodorantTop holds the envious-method share when it
    # tops the class) and in coupling: sigmoid(6 * (0.6 top + 0.4 cbo/5 - 0.5)).
    "label_feature_envy": ({"jDeodorantTop": (1.0, 3.6), "cbo": (1 / 5, 2.4)}, -3.0),
    # Long-method rule: a method with cyclomatic complexity above 10 (ccMax 11 gives p > 0.5,
    # ccMax 10 gives p < 0.4).
    "label_long_method": ({"ccMax": (1 / 20, 12.0)}, -6.5),
}


def build(name, terms, bias):
    scale = [terms.get(f, (0.0, 0.0))[0] for f in FEATURES]
    weight = [terms.get(f, (0.0, 0.0))[1] for f in FEATURES]
    init = [
        helper.make_tensor("scale", TensorProto.FLOAT, [len(FEATURES)], scale),
        helper.make_tensor("zero", TensorProto.FLOAT, [], [0.0]),
        helper.make_tensor("one", TensorProto.FLOAT, [], [1.0]),
        helper.make_tensor("weight", TensorProto.FLOAT, [len(FEATURES), 1], weight),
        helper.make_tensor("bias", TensorProto.FLOAT, [1], [bias]),
    ]
    nodes = [
        helper.make_node("Mul", ["float_input", "scale"], ["scaled"]),
        helper.make_node("Clip", ["scaled", "zero", "one"], ["clipped"]),
        helper.make_node("MatMul", ["clipped", "weight"], ["logit0"]),
        helper.make_node("Add", ["logit0", "bias"], ["logit"]),
        helper.make_node("Sigmoid", ["logit"], ["p"]),
        helper.make_node("Sub", ["one", "p"], ["q"]),
        helper.make_node("Concat", ["q", "p"], ["output_probability"], axis=1),
    ]
    graph = helper.make_graph(
        nodes, name, [helper.make_tensor_value_info("float_input", TensorProto.FLOAT, [1, len(FEATURES)])],
        [helper.make_tensor_value_info("output_probability", TensorProto.FLOAT, [1, 2])], init)
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="fendetec")
    model.ir_version = 8
    onnx.checker.check_model(model)
    return model


if __name__ == "__main__":
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "model")
    os.makedirs(out, exist_ok=True)
    for name, (terms, bias) in MODELS.items():
        onnx.save(build(name, terms, bias), os.path.join(out, name + ".onnx"))
        print("wrote", name + ".onnx")
